/*
 * Tells whether a report concerns a post or a comment, carrying its id.
 */
package top.dalrato.app.ui.detail

internal sealed interface ReportTarget {
    data class PostItem(val postId: Int) : ReportTarget
    data class CommentItem(val commentId: Int) : ReportTarget
}
