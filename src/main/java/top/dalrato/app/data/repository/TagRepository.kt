/*
 * Holds the last fetched tag list and its fetch time. hotTags returns that list while it is fresh
 * and otherwise calls the API and replaces both.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.TagApi
import top.dalrato.app.data.model.TagItem

/**
 * 标签仓库：带进程内 TTL 缓存的标签云。
 *
 * 缓存 [CACHE_TTL_MILLIS] 后刷新。失败向上抛，不写缓存（下次可重试）。
 */
class TagRepository(
    private val tagApi: TagApi,
    private val json: Json,
) {
    private var cache: List<TagItem>? = null
    private var cachedAt = 0L

    /**
     * The cache ignores limit, so a list fetched with 30 is also returned for a later request for
     * 10. For example, if the list is fetched at 0 ms, a call at 599_999 ms reuses it, but a call
     * at 600_000 ms fetches again.
     */
    suspend fun hotTags(limit: Int = 30, forceRefresh: Boolean = false): List<TagItem> {
        val now = System.currentTimeMillis()
        val c = cache
        if (!forceRefresh && c != null && now - cachedAt < CACHE_TTL_MILLIS) return c
        val fresh = apiCall(json) { tagApi.tags(limit) }
        cache = fresh
        // The time is taken before the request is awaited, so network latency shortens the
        // effective TTL.
        cachedAt = now
        return fresh
    }

    companion object {
        /** 10 分钟。 */
        private const val CACHE_TTL_MILLIS = 600_000L
    }
}
