/*
 * Models a serialized reply with an optional conversation, its private messages and a hasMore
 * flag.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to null, an empty list and false.
 */
@Serializable
data class MessageHistoryResponse(
    val conversation: Conversation? = null,
    val messages: List<PrivateMessage> = emptyList(),
    val hasMore: Boolean = false
)
