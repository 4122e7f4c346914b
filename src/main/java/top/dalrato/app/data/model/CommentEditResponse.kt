/*
 * Holds the result of a comment edit; missing JSON fields take defaults.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * editedAt stays null unless the payload supplies it.
 */
@Serializable
data class CommentEditResponse(
    val id: Int = 0,
    val content: String = "",
    val editedAt: String? = null,
    val createdAt: String = ""
)
