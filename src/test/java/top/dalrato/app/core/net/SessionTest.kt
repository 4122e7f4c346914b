/*
 * Exercises PersistentCookieJar and the 401 path on SecurePrefs. The jar keeps only the
 * dalrato_token cookie, accepts it only from app.example, and sends it to app.example and its
 * subdomains. The token is stored in prefs so a new jar restores it, and an expired or blank token
 * drops it. A 401 through ApiClient becomes an unauthorized ApiException and emits on
 * AuthEvents.unauthorized.
 */
package top.dalrato.app.core.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.AuthApi

/** The session cookie: which hosts get it, when it lapses, and what a 401 answer does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTest {
    /**
     * One SecurePrefs shared by every jar in a test, so a second jar built on it sees what the
     * first saved.
     */
    private val prefs = SecurePrefs(ApplicationProvider.getApplicationContext())
    private val jar = PersistentCookieJar(prefs)

    private fun url(host: String) = "https://$host/api/auth/me".toHttpUrl()
    /**
     * The cookie's own domain "example" would match every test host, so the rejections below show
     * the jar filters on the response and request host instead.
     */
    private fun cookie(value: String, name: String = "dalrato_token", expiresAt: Long = System.currentTimeMillis() + 3_600_000) =
        Cookie.Builder().name(name).value(value).domain("example").expiresAt(expiresAt).build()

    @Test
    fun tokenIsKeptAndSentOnlyForTheAppHosts() {
        jar.saveFromResponse(url("api.example"), listOf(cookie("foreign")))
        // This host ends with "app.example" but is not a subdomain of it; a plain string-suffix
        // match would accept it.
        jar.saveFromResponse(url("xapp.example"), listOf(cookie("lookalike")))
        assertFalse(jar.hasToken())

        // Cookies with other names are ignored, even from the app host.
        jar.saveFromResponse(url("app.example"), listOf(cookie("t1"), cookie("x", name = "tracking")))
        val sent = jar.loadForRequest(url("m.app.example")).single()
        assertEquals("dalrato_token" to "t1", sent.name to sent.value)
        // The sent cookie is rebuilt for the requesting host, so its domain is m.app.example
        // rather than "example".
        assertEquals("m.app.example", sent.domain)
        assertTrue(jar.loadForRequest(url("api.example")).isEmpty())
        assertTrue(jar.loadForRequest(url("xapp.example")).isEmpty())
        // A restarted app restores the token from prefs.
        assertEquals("t1", PersistentCookieJar(prefs).loadForRequest(url("app.example")).single().value)
    }

    @Test
    fun expiredOrBlankTokensEndTheSession() {
        jar.saveFromResponse(url("app.example"), listOf(cookie("t1")))
        // A later cookie already past its expiry replaces the live token and ends the session.
        jar.saveFromResponse(url("app.example"), listOf(cookie("t1", expiresAt = System.currentTimeMillis() - 1_000)))
        assertFalse(jar.hasToken())
        assertTrue(jar.loadForRequest(url("app.example")).isEmpty())

        jar.saveFromResponse(url("app.example"), listOf(cookie("t2")))
        // An empty value clears the token the same way.
        jar.saveFromResponse(url("app.example"), listOf(cookie("")))
        assertFalse(jar.hasToken())

        // Writes an expired token straight into prefs; a fresh jar must not restore it.
        prefs.saveCookie("old", System.currentTimeMillis() - 1_000)
        assertTrue(PersistentCookieJar(prefs).loadForRequest(url("app.example")).isEmpty())
    }

    @Test
    fun unauthorizedAnswerSignalsLogout() = runBlocking {
        val api = ApiClient(jar).answering { 401 to """{"error":"请先登录"}""" }.create(AuthApi::class.java)
        // Started undispatched before the request, so the collector is already listening when the
        // 401 is signalled; the 5-second timeout fails the test if no signal comes.
        val signal = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AuthEvents.unauthorized.first() } }
        val error = assertThrows(ApiException::class.java) { runBlocking { apiCall(appJson) { api.me() } } }
        assertTrue(error.isUnauthorized)
        assertEquals("请先登录", error.message)
        signal.await()
    }
}
