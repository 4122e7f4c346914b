package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/** 发送消息请求体 */
@Serializable
data class AiChatSendRequest(
    val content: String
)
