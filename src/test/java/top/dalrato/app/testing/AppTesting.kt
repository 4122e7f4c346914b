package top.dalrato.app.testing

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.MainActivity
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.appJson
import top.dalrato.app.data.model.MessageHistoryResponse
import top.dalrato.app.data.model.PrivateMessage
import top.dalrato.app.data.model.RegisterRequest
import top.dalrato.app.data.model.User

/** Seed accounts of the backend stand-in (stubs/server/seed.json). */
object Seed {
    const val LIN = "lin@campus.example"
    const val LIN_PASSWORD = "lin12345"
    const val JIE = "13800000003"
    const val JIE_PASSWORD = "jie12345"
}

/** Password of every account made by [registerFresh]. */
const val FRESH_PASSWORD = "pass1234"

/** A tag/word no earlier run has used (the stand-in keeps its data while it runs). */
fun runId(): String = System.nanoTime().toString().takeLast(7)

/** Starts the app as a user does: MainActivity from the launcher (the backend stand-in running). */
fun launchApp(): ActivityScenario<MainActivity> {
    Backend.ensureRunning()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { shows(text, substring) }

/** Logs the app itself in (through its own repository), so its view models act as that user; returns the id. */
fun appLogin(account: String, password: String): Int {
    Backend.ensureRunning()
    return runBlocking { ServiceLocator.authRepository.login(account, password, null) }.id
}

/**
 * Registers a new account through the app (with the code the stand-in mailed), leaving the app signed
 * in as it; a new account keeps each test apart from what other runs left on the shared stand-in.
 */
fun registerFresh(nickname: String, grade: String = "2024级"): User = runBlocking {
    Backend.ensureRunning()
    val auth = ServiceLocator.authRepository
    val email = "p${System.nanoTime()}@campus.example"
    auth.sendEmailCode(email, "register", null)
    auth.register(RegisterRequest(method = "email", email = email, password = FRESH_PASSWORD, nickname = nickname, grade = grade, code = Backend.lastCode(email)))
}

/** Signs the app in as [user] again. */
fun switchTo(user: User): User = runBlocking { ServiceLocator.authRepository.login(user.email!!, FRESH_PASSWORD, null) }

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

/** Runs the main looper until [condition] holds (network replies resume on it). */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

private fun registerComposeHost() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}

/** A bare ComponentActivity (registered first: it is not in the app manifest), for content set straight on it. */
fun launchComposeHost(): ActivityScenario<ComponentActivity> {
    registerComposeHost()
    return ActivityScenario.launch(ComponentActivity::class.java)
}

/** createComposeRule's host activity is not in the app manifest: this registers it before [compose] starts. */
fun withComposeHost(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            registerComposeHost()
            base.evaluate()
        }
    }
}.around(compose)

/** Another user talking straight to the backend stand-in with its own session (set-up, not the job under test). */
class ServerUser(account: String, password: String) {
    private val client = OkHttpClient()
    private var cookie = ""
    val id: Int

    init {
        Backend.ensureRunning()
        val request = Request.Builder().url("$BASE/api/auth/login")
            .post("""{"account":"$account","password":"$password"}""".toRequestBody(JSON)).build()
        id = client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "login $account: ${response.body?.string()}" }
            cookie = response.headers("Set-Cookie").first().substringBefore(';')
            Json.parseToJsonElement(response.body!!.string()).jsonObject["user"]!!.jsonObject["id"]!!.jsonPrimitive.int
        }
    }

    fun call(method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url("$BASE/$path").header("Cookie", cookie)
            .method(method, (body ?: "{}".takeIf { method == "POST" })?.toRequestBody(JSON)).build()
        return client.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: $text" }
            Json.parseToJsonElement(text).jsonObject
        }
    }

    /** Publishes a post and returns its id. */
    fun publish(content: String, tags: String? = null, category: String = "学习"): Int =
        call("POST", "api/posts", JSONObject().put("content", content).put("category", category).put("tags", tags).toString())["id"]!!.jsonPrimitive.int

    fun like(postId: Int) = call("POST", "api/posts/$postId/like")

    /** The conversation's newest page as this user sees it. */
    fun history(conversationId: Int): List<PrivateMessage> =
        appJson.decodeFromString<MessageHistoryResponse>(call("GET", "api/messages/$conversationId").toString()).messages

    /** Sends a private message; returns the conversation id. */
    fun send(toUserId: Int, content: String): Int =
        call("POST", "api/messages", JSONObject().put("toUserId", toUserId).put("content", content).toString())["conversationId"]!!.jsonPrimitive.int

    private companion object {
        const val BASE = "https://app.example"
        val JSON = "application/json".toMediaType()
    }
}
