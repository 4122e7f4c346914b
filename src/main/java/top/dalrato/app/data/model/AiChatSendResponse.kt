package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/** 发送消息响应 */
@Serializable
data class AiChatSendResponse(
    val userMessage: AiChatMessage? = null,
    val assistantMessage: AiChatMessage? = null,
    val manualMode: Boolean = false,
    val flagged: Boolean = false
)
