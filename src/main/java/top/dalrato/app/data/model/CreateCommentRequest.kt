/*
 * Carries comment text; parent and reply ids default to null and anonymity to false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCommentRequest(
    val content: String,
    val parentId: Int? = null,
    val replyToCommentId: Int? = null,
    val replyToUserId: Int? = null,
    val isAnonymous: Boolean = false
)
