/*
 * Clears a user's session by emptying the persistent cookie jar first, then wiping the user-scoped
 * data in secure preferences.
 */
package top.dalrato.app.data.repository

import top.dalrato.app.core.net.PersistentCookieJar
import top.dalrato.app.core.prefs.SecurePrefs

class PrefsSessionCacheCleaner(
    private val prefs: SecurePrefs,
    private val cookieJar: PersistentCookieJar,
) : SessionCacheCleaner {
    override suspend fun clearUserData() {
        cookieJar.clear()
        prefs.clearUserScopedData()
    }
}
