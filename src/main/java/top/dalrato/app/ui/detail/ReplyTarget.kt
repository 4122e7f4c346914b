/*
 * Records where a reply is placed, which comment it answers, and the nickname shown.
 */
package top.dalrato.app.ui.detail

data class ReplyTarget(
    val parentId: Int,
    val replyToCommentId: Int,
    val nickname: String,
)
