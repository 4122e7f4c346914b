/*
 * Serializable message addressed to a user id, with optional text content and optional image URL.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val toUserId: Int,
    val content: String? = null,
    val imageUrl: String? = null
)
