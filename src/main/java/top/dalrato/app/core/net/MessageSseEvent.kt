package top.dalrato.app.core.net

/**
 * SSE 推送的新消息事件。
 */
data class MessageSseEvent(
    val conversationId: Int = 0,
    val senderId: Int = 0,
)
