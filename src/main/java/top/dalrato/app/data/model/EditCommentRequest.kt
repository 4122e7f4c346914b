/*
 * Serializable payload holding a comment's replacement text; content has no default, so decoding
 * requires it.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EditCommentRequest(
    val content: String
)
