/*
 * Allows settings reads and writes only when a repository has been attached and the login flag is
 * true. Until attach has run, or while the flag is false, both calls return null without touching
 * the repository. Repository failures also become null.
 */
package top.dalrato.app.ui.music

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.UpdateMusicSettingsRequest
import top.dalrato.app.data.repository.MusicRepository

/**
 * 音乐设置与服务端的同步中间层。
 *
 *  1. 登录前不拉不推；
 *  2. 写入串行化 —— 用 [writeLock] 做互斥。
 */
object MusicSettingsSync {
    private var repository: MusicRepository? = null
    private var loggedIn: Boolean = false
    private val writeLock = Mutex()

    fun attach(repository: MusicRepository, isLoggedIn: Boolean) {
        this.repository = repository
        this.loggedIn = isLoggedIn
    }

    /** 拉取云端设置；未登录或失败时返回 null */
    suspend fun fetch(): MusicSettings? {
        val repo = repository ?: return null
        if (!loggedIn) return null
        return runCatching { repo.settings() }.getOrNull()
    }

    /** 串行化地保存单个偏好变化；未登录直接丢弃，失败时返回 null */
    suspend fun save(patch: UpdateMusicSettingsRequest): MusicSettings? {
        val repo = repository ?: return null
        if (!loggedIn) return null
        // Saves take turns on the lock, but fetch takes no lock and may overlap a save.
        return writeLock.withLock {
            runCatching { repo.updateSettings(patch) }.getOrNull()
        }
    }
}
