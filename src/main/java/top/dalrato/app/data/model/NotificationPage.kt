package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as an empty page.
 */
@Serializable
data class NotificationPage(
    val items: List<NotificationItem> = emptyList(),
    val unreadCount: Int = 0,
    val hasMore: Boolean = false
)
