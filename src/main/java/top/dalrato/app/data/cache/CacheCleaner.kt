/*
 * Wipes the data tied to the signed-in user, in this order: cached posts, drafts, stored cookies,
 * then user-scoped preferences.
 */
package top.dalrato.app.data.cache

import top.dalrato.app.core.net.PersistentCookieJar
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.repository.SessionCacheCleaner

class CacheCleaner(
    private val postCacheDao: PostCacheDao,
    private val draftDao: DraftDao,
    private val prefs: SecurePrefs,
    private val cookieJar: PersistentCookieJar,
) : SessionCacheCleaner {

    /**
     * No step catches errors, so an exception here leaves the later stores uncleared.
     */
    override suspend fun clearUserData() {
        postCacheDao.clearAll()
        draftDao.clear()
        cookieJar.clear()
        prefs.clearUserScopedData()
    }
}
