/*
 * Loads the sticker list once per process and keeps it as a map keyed by id. Later calls to
 * stickers and the synchronous find then read from memory.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.model.Sticker

/**
 * 表情包列表仓库。
 *
 * 列表在进程内缓存一次；提供按 ID 的同步 [find]。
 */
class StickerRepository(
    private val stickerApi: StickerApi,
    private val json: Json,
) {
    /**
     * Volatile, so a map written after a fetch is visible to find and loaded on other threads.
     */
    @Volatile private var cache: Map<Int, Sticker>? = null

    /** 已拉取过表情列表（未成功拉取前为 false）。 */
    val loaded: Boolean get() = cache != null

    /** 首次调用即加载并缓存；失败向上抛、不写缓存（下次可重试）。 */
    suspend fun stickers(): List<Sticker> {
        // The cached path returns map values, so for duplicate ids only the last sticker is kept.
        // For example, a fetch of [a(id 1), b(id 1)] returns both stickers, but later calls return
        // only b.
        cache?.let { return it.values.toList() }
        val fresh = apiCall(json) { stickerApi.stickers() }
        cache = fresh.associateBy { it.id }
        return fresh
    }

    /** 同步查找（未加载时返回 null）。 */
    fun find(id: Int): Sticker? = cache?.get(id)
}
