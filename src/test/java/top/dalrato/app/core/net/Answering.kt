package top.dalrato.app.core.net

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import top.dalrato.app.core.prefs.SecurePrefs

/** [client] with every call answered in-process by [answer] (status code, body). */
fun answering(client: OkHttpClient, contentType: String = "application/json", answer: (Request) -> Pair<Int, String>): OkHttpClient =
    client.newBuilder()
        .addInterceptor { chain ->
            val (code, body) = answer(chain.request())
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("")
                .body(body.toResponseBody(contentType.toMediaType()))
                .build()
        }
        .build()

/** The app's Retrofit (base URL, converter, 401 hook, cookie jar) over an in-process [answer]. */
fun ApiClient.answering(answer: (Request) -> Pair<Int, String>): Retrofit =
    retrofit.newBuilder().client(answering(okHttp, answer = answer)).build()

/** The app's Retrofit (a new cookie jar) over an in-process [answer], each request passed through [held] first. */
fun answeringApp(held: HeldReply, answer: (Request) -> Pair<Int, String>): Retrofit =
    ApiClient(PersistentCookieJar(SecurePrefs(ApplicationProvider.getApplicationContext()))).answering { held.pass(it); answer(it) }

/**
 * Holds back the reply to the requests [holds] picks (call [pass] from an answer) until [release], so a
 * test decides which of two overlapping requests lands last.
 */
class HeldReply(private val holds: (Request) -> Boolean) {
    private val gate = CountDownLatch(1)

    /** Opens once a picked request is being held. */
    val arrived = CountDownLatch(1)

    fun pass(request: Request) {
        if (gate.count == 0L || !holds(request)) return
        arrived.countDown()
        gate.await(20, TimeUnit.SECONDS)
    }

    /** Lets the held reply go and runs the main looper until it has landed. */
    fun release() {
        check(arrived.await(10, TimeUnit.SECONDS)) { "no request was held" }
        gate.countDown()
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
    }
}
