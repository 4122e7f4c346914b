/*
 * Tests NotificationSseClient over an in-process reply and over a loopback socket. acquire() opens
 * the stream with an event-stream Accept header. Only message data lines with a nonzero
 * conversation become MessageSseEvent values. release() closes the live connection. Collectors are
 * started before acquire() so no early event is missed.
 */
package top.dalrato.app.core.net

import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationSseClientTest {
    @Test
    fun onlyMessageDataLinesWithAConversationBecomeEvents() = runBlocking {
        // Mixes an SSE comment, event and id fields, and several data lines. Of the data lines
        // only the first (conversation 12) and the last (conversation 13, with no space after the
        // colon and no sender) should pass. The notification, the non-JSON line and the
        // conversation-0 line are skipped.
        val stream = """
            : ping
            event: message
            id: 7
            data: {"type":"message","data":{"conversationId":12,"senderId":3}}

            data: {"type":"notification","data":{"conversationId":99,"senderId":1}}
            data: not json
            data: {"type":"message","data":{"conversationId":0,"senderId":4}}
            data:{"type":"message","data":{"conversationId":13}}
        """.trimIndent()
        var accept: String? = null
        val client = answering(OkHttpClient(), contentType = "text/event-stream") {
            accept = it.header("Accept")
            200 to stream
        }
        val sse = NotificationSseClient(client, appJson)
        // UNDISPATCHED runs the collector until it suspends on the flow, so it is subscribed
        // before acquire(); take(2) ends collection after the two expected events.
        val events = async(start = CoroutineStart.UNDISPATCHED) { sse.events.take(2).toList() }
        sse.acquire()
        val received = withTimeout(10_000) { events.await() }
        sse.release()
        // A missing senderId decodes as 0.
        assertEquals(listOf(MessageSseEvent(12, 3), MessageSseEvent(13, 0)), received)
        assertEquals("text/event-stream", accept)
    }

    /** release() closes the open, idle stream's connection instead of leaving it held. */
    @Test
    fun releaseClosesTheOpenStream() = runBlocking {
        // Backlog 1 on loopback; soTimeout bounds accept(), so a client that never connects fails
        // the test instead of hanging.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 10_000
            // Redirects every request to the local server, whatever URL the client builds.
            val local = OkHttpClient.Builder()
                .addInterceptor { it.proceed(it.request().newBuilder().url("http://127.0.0.1:${server.localPort}/").build()) }
                .build()
            val sse = NotificationSseClient(local, appJson)
            val event = async(start = CoroutineStart.UNDISPATCHED) { sse.events.first() }
            sse.acquire()
            server.accept().use { socket ->
                socket.soTimeout = 4_000
                socket.getOutputStream().write(
                    "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\ndata: {\"type\":\"message\",\"data\":{\"conversationId\":4}}\n\n".toByteArray(),
                )
                assertEquals(MessageSseEvent(4, 0), withTimeout(10_000) { event.await() })
                sse.release()
                // Reads the request, then the end of the stream once the client has closed it.
                val read = runCatching { while (socket.getInputStream().read() >= 0) {} }
                // A read timeout means the client never closed the socket; EOF or a reset both
                // count as closed.
                assertTrue("the socket is still open after release()", read.exceptionOrNull() !is SocketTimeoutException)
            }
        }
    }
}
