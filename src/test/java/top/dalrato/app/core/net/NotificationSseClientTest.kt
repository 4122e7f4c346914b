package top.dalrato.app.core.net

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationSseClientTest {
    @Test
    fun onlyMessageDataLinesWithAConversationBecomeEvents() = runBlocking {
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
        val events = async(start = CoroutineStart.UNDISPATCHED) { sse.events.take(2).toList() }
        sse.acquire()
        val received = withTimeout(10_000) { events.await() }
        sse.release()
        assertEquals(listOf(MessageSseEvent(12, 3), MessageSseEvent(13, 0)), received)
        assertEquals("text/event-stream", accept)
    }
}
