/*
 * Checks how failures become ApiException. A JSON error body yields the user message plus the
 * profile and ban fields. An HTML or blank body falls back to a status message. An IOException
 * becomes a network failure that may use the offline cache. Also checks that apiCall maps thrown
 * errors but rethrows cancellation unchanged.
 */
package top.dalrato.app.core.net

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import top.dalrato.app.core.cache.isOfflineRecoverable

class ApiErrorTest {
    /**
     * Wraps the body in Retrofit's HttpException and maps it with the app's Json, as a failed call
     * would be.
     */
    private fun http(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
            .toApiException(appJson)

    @Test
    fun errorBodiesBecomeUserMessages() {
        // The unknown "extra" key must not break parsing. An incomplete-profile 403 is not
        // offline-recoverable, unlike the 502 below.
        val incomplete = http(403, """{"error":"请先完善资料","code":"PROFILE_INCOMPLETE","missingFields":["avatar"],"extra":1}""")
        assertEquals("请先完善资料", incomplete.message)
        assertTrue(incomplete.isProfileIncomplete)
        assertEquals(listOf("avatar"), incomplete.missingFields)
        assertFalse(incomplete.isOfflineRecoverable)

        val ban = http(403, """{"error":"账号已被封禁","banned":true,"banReason":"广告","banExpiresAt":"2027-01-01T00:00:00Z"}""")
        assertTrue(ban.banned)
        assertEquals("广告", ban.banReason)
        assertEquals("2027-01-01T00:00:00Z", ban.banExpiresAt)

        // An HTML gateway page or a blank error falls back to the status; 5xx may use the offline cache.
        val gateway = http(502, "<html>Bad Gateway</html>")
        assertEquals("请求失败（HTTP 502）", gateway.message)
        assertTrue(gateway.isOfflineRecoverable)
        // A whitespace-only error string counts as blank, so the status message is used instead.
        assertEquals("请求失败（HTTP 400）", http(400, """{"error":" "}""").message)
        assertTrue(http(401, "").isUnauthorized)

        val offline = IOException("reset").toApiException(appJson)
        assertEquals("网络连接失败，请检查网络后重试", offline.message)
        assertTrue(offline.isNetworkFailure && offline.isOfflineRecoverable)
    }

    @Test
    fun apiCallMapsFailuresButLetsCancellationThrough() {
        val mapped = assertThrows(ApiException::class.java) {
            runBlocking { apiCall(appJson) { throw IOException("down") } }
        }
        // Status 0 marks a failure that had no HTTP response.
        assertEquals(0, mapped.statusCode)
        // Cancellation must pass through untouched, so a cancelled coroutine stays cancelled
        // instead of turning into an ApiException.
        assertThrows(CancellationException::class.java) {
            runBlocking { apiCall(appJson) { throw CancellationException("left the screen") } }
        }
    }
}
