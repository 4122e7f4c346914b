/*
 * Wraps a list of announcements for serialization.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing announcements field decodes as an empty list.
 */
@Serializable
data class AnnouncementsResponse(
    val announcements: List<Announcement> = emptyList()
)
