/*
 * Holds who sent a notification, and every field has a default, so absent keys still decode.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSender(
    val id: Int = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val slug: String? = null,
    val isDeleted: Boolean = false
)
