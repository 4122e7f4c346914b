/*
 * Holds one notification as a serializable record, with optional sender, post, comment and link
 * references that stay null when absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so kotlinx.serialization accepts input that omits them, but
 * decoding fails when id is missing.
 */
@Serializable
data class NotificationItem(
    val id: Int,
    val userId: Int = 0,
    val type: String = "",
    val title: String = "",
    val content: String? = null,
    /** Sender user id. */
    val senderId: Int? = null,
    val sender: NotificationSender? = null,
    val postId: Int? = null,
    val commentId: Int? = null,
    val relatedId: Int? = null,
    val link: String? = null,
    val isRead: Boolean = false,
    val createdAt: String = "",
    /** Slug of the related post, if any. */
    val postSlug: String? = null,
)
