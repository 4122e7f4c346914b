/*
 * Serializable report body whose optional ids let it target a post, comment or user.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportRequest(
    val postId: Int? = null,
    val commentId: Int? = null,
    val reportedUserId: Int? = null,
    val reason: String,
    val reasonType: String,
)
