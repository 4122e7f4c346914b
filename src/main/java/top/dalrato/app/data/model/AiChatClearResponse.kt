package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/** AI 对话清空结果。 */
@Serializable
data class AiChatClearResponse(
    val status: String = "",
)
