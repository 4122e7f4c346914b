/*
 * Holds only the login token cookie for the root host and its subdomains, in memory and mirrored
 * in SecurePrefs. The constructor restores it from prefs. saveFromResponse updates memory and
 * persists when it changes. loadForRequest returns a copy scoped to the request host, or drops the
 * token once it has expired.
 */
package top.dalrato.app.core.net

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import top.dalrato.app.core.prefs.SecurePrefs

class PersistentCookieJar(
    private val prefs: SecurePrefs
) : CookieJar {
    /**
     * Guards memory; prefs writes happen outside it.
     */
    private val lock = Any()
    private val memory = HashMap<String, Cookie>()

    init {
        restoreFromPrefs()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Other hosts are ignored, and the loop below skips every cookie not named
        // TOKEN_COOKIE_NAME.
        if (!isTargetHost(url.host)) return
        var changed = false
        synchronized(lock) {
            cookies.forEach { cookie ->
                if (cookie.name == TOKEN_COOKIE_NAME) {
                    // A past expiry or blank value is treated as the server deleting the token;
                    // changed becomes true only if something was actually removed.
                    val isExpired = cookie.expiresAt <= System.currentTimeMillis() || cookie.value.isBlank()
                    if (isExpired) {
                        changed = memory.remove(cookie.name) != null || changed
                    } else {
                        memory[cookie.name] = cookie
                        changed = true
                    }
                }
            }
        }
        // persist re-reads memory under the lock, so it writes whatever state is current then.
        if (changed) persist()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (!isTargetHost(url.host)) return emptyList()
        val token = synchronized(lock) { memory[TOKEN_COOKIE_NAME] } ?: return emptyList()
        // Expiry is checked on each load; a token expiring at t is sent for requests before t and
        // cleared from memory and prefs at or after t.
        if (token.expiresAt <= System.currentTimeMillis()) {
            synchronized(lock) { memory.remove(TOKEN_COOKIE_NAME) }
            prefs.clearCookie()
            return emptyList()
        }
        // 按请求 host 重建 cookie，使子域名请求也能带上登录态
        val rebuilt = Cookie.Builder()
            .name(TOKEN_COOKIE_NAME)
            .value(token.value)
            .domain(url.host)
            .path("/")
            .expiresAt(token.expiresAt)
            .httpOnly()
            .build()
        return listOf(rebuilt)
    }

    fun clear() {
        synchronized(lock) { memory.clear() }
        prefs.clearCookie()
    }

    /**
     * Answers from the stored value without checking its expiry.
     */
    fun hasToken(): Boolean = prefs.readCookieValue() != null

    private fun restoreFromPrefs() {
        // The stored expiry is restored as is; if it has already passed, the first loadForRequest
        // drops it.
        val value = prefs.readCookieValue() ?: return
        val expiresAt = prefs.readCookieExpiresAt()
        synchronized(lock) {
            memory[TOKEN_COOKIE_NAME] = Cookie.Builder()
                .name(TOKEN_COOKIE_NAME)
                .value(value)
                .domain(ROOT_HOST)
                .path("/")
                .expiresAt(expiresAt)
                .httpOnly()
                .build()
        }
    }

    private fun persist() {
        val token = synchronized(lock) { memory[TOKEN_COOKIE_NAME] }
        if (token == null) {
            prefs.clearCookie()
        } else {
            prefs.saveCookie(token.value, token.expiresAt)
        }
    }

    private fun isTargetHost(host: String): Boolean {
        // The leading dot requires a real subdomain boundary, so a host that merely ends with the
        // same characters does not match.
        return host == ROOT_HOST || host.endsWith(".$ROOT_HOST")
    }

    private companion object {
        const val ROOT_HOST = "app.example"
        const val TOKEN_COOKIE_NAME = "dalrato_token"
    }
}
