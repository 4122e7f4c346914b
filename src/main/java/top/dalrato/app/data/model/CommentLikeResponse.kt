/*
 * Carries a comment's like state; absent fields decode as unliked with zero likes.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentLikeResponse(
    val liked: Boolean = false,
    val likes: Int = 0
)
