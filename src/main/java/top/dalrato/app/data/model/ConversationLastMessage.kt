/*
 * Serializable summary of a conversation's most recent message.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that lacks any of
 * these fields, and imageUrl stays null when absent.
 */
@Serializable
data class ConversationLastMessage(
    val id: Int = 0,
    val content: String = "",
    val imageUrl: String? = null,
    val senderId: Int = 0,
    val createdAt: String = "",
    val isRead: Boolean = false,
    val isDeleted: Boolean = false
)
