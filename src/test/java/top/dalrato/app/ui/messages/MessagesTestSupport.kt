package top.dalrato.app.ui.messages

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.appJson
import top.dalrato.app.data.model.MessageHistoryResponse
import top.dalrato.app.data.model.PrivateMessage
import top.dalrato.app.testing.Backend

/** Seed accounts of the backend stand-in. */
object Seed {
    const val LIN = "lin@campus.example"
    const val LIN_PASSWORD = "lin12345"
    const val JIE = "13800000003"
    const val JIE_PASSWORD = "jie12345"
}

/** Logs the app (ServiceLocator) in; returns the user id. */
fun loginApp(account: String, password: String): Int {
    Backend.ensureRunning()
    return runBlocking { ServiceLocator.authRepository.login(account, password, null) }.id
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

/** The other side of a conversation: a second user talking to the stand-in with its own session. */
class Peer(account: String, password: String) {
    private val client = OkHttpClient()
    private var cookie = ""
    val id: Int

    init {
        Backend.ensureRunning()
        val request = Request.Builder().url("$BASE/api/auth/login")
            .post("""{"account":"$account","password":"$password"}""".toRequestBody(JSON)).build()
        id = client.newCall(request).execute().use { response ->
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

    /** The conversation's newest page as this user sees it. */
    fun history(conversationId: Int): List<PrivateMessage> =
        appJson.decodeFromString<MessageHistoryResponse>(call("GET", "api/messages/$conversationId").toString()).messages

    /** Sends a private message; returns the conversation id. */
    fun send(toUserId: Int, content: String): Int =
        call("POST", "api/messages", """{"toUserId":$toUserId,"content":"$content"}""")["conversationId"]!!.jsonPrimitive.int

    private companion object {
        const val BASE = "https://app.example"
        val JSON = "application/json".toMediaType()
    }
}
