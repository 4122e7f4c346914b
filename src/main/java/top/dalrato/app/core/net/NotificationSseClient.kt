/*
 * Keeps one server-sent-events connection open while at least one holder has called acquire, and
 * republishes "message" notifications as MessageSseEvent values on events. acquire and release
 * count holders under the object's lock. The first holder launches connectLoop on an IO scope, and
 * the last one cancels both that job and the in-flight call. connectLoop reads the stream line by
 * line and hands each data line to handleData. It reconnects after a fixed delay when the stream
 * ends, or after an exponential backoff when something fails.
 */
package top.dalrato.app.core.net

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * SSE 通知流客户端：持有引用期间订阅 `notifications/stream`，把新消息推送转成 [events]。
 * 登录态由 [client] 上的 CookieJar 注入。
 */
class NotificationSseClient(
    baseClient: OkHttpClient,
    private val json: Json,
) {
    /**
     * A read timeout of 0 disables it, so a stream that stays silent between events is not
     * dropped; every other setting comes from baseClient.
     */
    private val client: OkHttpClient =
        baseClient
            .newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    private val request: Request =
        Request
            .Builder()
            .url("https://app.example/api/notifications/stream")
            .header("Accept", "text/event-stream")
            .build()

    /**
     * With no replay, events emitted while nobody collects are not kept; the 16 extra slots let
     * the non-suspending tryEmit succeed while slow collectors catch up, and past that it returns
     * false and the event is lost.
     */
    private val _events =
        MutableSharedFlow<MessageSseEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<MessageSseEvent> = _events.asSharedFlow()

    /**
     * SupervisorJob keeps a finished or failed loop from cancelling the scope, so a later acquire
     * can launch a new one.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var connectJob: Job? = null
    private var refCount = 0

    /** 当前流的 Call：阻塞读不理会协程取消，release 时取消它才能关掉连接。 */
    @Volatile
    private var activeCall: Call? = null

    @Synchronized
    fun acquire() {
        refCount += 1
        // Only the 0→1 transition starts a loop; a new loop is launched unless the stored job is
        // still active.
        if (refCount != 1) return
        if (connectJob?.isActive != true) {
            connectJob = scope.launch { connectLoop() }
        }
    }

    @Synchronized
    fun release() {
        // Clamping at 0 means an unmatched release cannot push the count negative, so the next
        // acquire still reaches 1 and reconnects.
        refCount = (refCount - 1).coerceAtLeast(0)
        if (refCount == 0) {
            connectJob?.cancel()
            // Cancelling the call makes the blocked execute or read throw IOException; the generic
            // catch then calls delay, which throws CancellationException on the cancelled job and
            // ends the loop.
            activeCall?.cancel()
        }
    }

    private suspend fun connectLoop() {
        // Failures wait 2s, 4s, 8s, 16s, 32s, then 60s for every later one.
        var backoff = RETRY_INITIAL_MS
        while (coroutineContext.isActive) {
            try {
                val call = client.newCall(request).also { activeCall = it }
                // A release between the loop check and the line above has missed this call, so
                // it is checked again before the blocking execute.
                coroutineContext.ensureActive()
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("SSE HTTP ${response.code}")
                    val body = response.body ?: throw IOException("SSE empty body")
                    val source = body.source()
                    // A successful response resets the backoff, so the next failure waits 2s
                    // again.
                    backoff = RETRY_INITIAL_MS
                    while (coroutineContext.isActive) {
                        // null marks the end of the stream; leaving use closes the response, and
                        // the loop reconnects after RECONNECT_DELAY_MS.
                        val line = source.readUtf8Line() ?: break
                        // Blank lines separate events and lines starting with ":" are SSE
                        // comments; each data line is parsed on its own and lines are never
                        // joined.
                        if (line.isEmpty()) continue
                        if (line.startsWith(":")) continue
                        if (line.startsWith("data:")) {
                            handleData(line.removePrefix("data:").trim())
                        }
                    }
                }
                delay(RECONNECT_DELAY_MS)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(RETRY_MAX_MS)
            }
        }
    }

    /**
     * Invalid JSON, a non-object payload, any type other than "message", or a missing data object
     * all drop the payload silently.
     */
    private fun handleData(payload: String) {
        val obj =
            runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return
        val type = obj["type"]?.jsonPrimitive?.contentOrNull
        if (type != "message") return
        val data = obj["data"]?.let { runCatching { it.jsonObject }.getOrNull() } ?: return
        // A missing or non-integer conversationId becomes 0 and is filtered out below; senderId
        // falls back to 0 but is still emitted.
        val conversationId = data["conversationId"]?.jsonPrimitive?.intOrNull ?: 0
        val senderId = data["senderId"]?.jsonPrimitive?.intOrNull ?: 0
        val event = MessageSseEvent(conversationId, senderId)
        if (event.conversationId > 0) {
            _events.tryEmit(event)
        }
    }

    companion object {
        /** 连接正常关闭后的固定重连间隔（1s） */
        private const val RECONNECT_DELAY_MS = 1_000L

        /** 异常时的指数退避初值 / 上限 */
        private const val RETRY_INITIAL_MS = 2_000L
        private const val RETRY_MAX_MS = 60_000L
    }
}
