package top.dalrato.app.ui.detail

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.ServiceLocator

/** Runs the main looper (where viewModelScope lives) until [done] holds for the current state. */
fun <T> StateFlow<T>.awaitUntil(timeoutMs: Long = 20_000, done: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val state = value
        if (done(state)) return state
        check(System.currentTimeMillis() < end) { "timed out; last state: $state" }
        Thread.sleep(20)
    }
}

/** Wraps a compose rule: its host activity is not in the app manifest, so it is registered first. */
fun withComposeHost(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(compose)

/** A tag/word no earlier run has used (the stand-in keeps its data while it runs). */
fun runId(): String = System.nanoTime().toString().takeLast(7)

/** Logs the app itself in (through its own repository), so its view models act as that user. */
fun appLogin(account: String, password: String) {
    runBlocking { ServiceLocator.authRepository.login(account, password, null) }
}

/** A seeded account that writes straight to the backend stand-in (set-up, not the job under test). */
class ServerUser(account: String, password: String) {
    private val cookies = mutableListOf<Cookie>()
    private val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@ServerUser.cookies += cookies }
        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies
    }).build()

    init {
        post("api/auth/login", JSONObject().put("account", account).put("password", password))
    }

    /** Publishes a post and returns its id. */
    fun publish(content: String, tags: String? = null, category: String = "学习"): Int =
        post("api/posts", JSONObject().put("content", content).put("category", category).put("tags", tags)).getInt("id")

    fun like(postId: Int) = post("api/posts/$postId/like", JSONObject())

    private fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url("https://app.example/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use {
            val text = it.body?.string().orEmpty()
            check(it.isSuccessful) { "$path: $text" }
            return JSONObject(text)
        }
    }
}
