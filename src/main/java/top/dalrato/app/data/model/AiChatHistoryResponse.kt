/*
 * Serializable chat history; missing fields decode as false and no messages.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiChatHistoryResponse(
    val manualMode: Boolean = false,
    val messages: List<AiChatMessage> = emptyList(),
)
