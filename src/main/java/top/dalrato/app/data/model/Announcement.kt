/*
 * Describes one announcement as a serializable record.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id; absent fields take their defaults, and isActive defaults to true.
 */
@Serializable
data class Announcement(
    val id: Int,
    val title: String = "",
    val content: String? = null,
    val type: String? = null,
    val isPinned: Boolean = false,
    val isPopup: Boolean = false,
    val link: String? = null,
    val createdAt: String = "",
    val isActive: Boolean = true
)
