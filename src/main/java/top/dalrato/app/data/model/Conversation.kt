/*
 * Serializable conversation summary; each field defaults, so omitted keys decode, type falling
 * back to direct.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: Int = 0,
    val type: String = "direct",
    val otherUser: ConversationUser? = null,
    val lastMessage: ConversationLastMessage? = null,
    val unreadCount: Int = 0,
    val lastMessageAt: String = ""
)
