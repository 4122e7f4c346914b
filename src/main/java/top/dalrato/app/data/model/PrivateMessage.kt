/*
 * Serializable private-message record whose defaults let decoding omit any field; only imageUrl
 * may be null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PrivateMessage(
    val id: Int = 0,
    val senderId: Int = 0,
    val content: String = "",
    val imageUrl: String? = null,
    val isRead: Boolean = false,
    val isDeleted: Boolean = false,
    val createdAt: String = ""
)
