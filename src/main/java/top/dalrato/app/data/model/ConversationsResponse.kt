/*
 * Serializable wrapper for a list of Conversation entries; an absent key decodes to an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsResponse(
    val conversations: List<Conversation> = emptyList()
)
