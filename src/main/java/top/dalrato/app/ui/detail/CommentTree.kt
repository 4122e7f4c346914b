/*
 * Rewrites a nested comment list without mutating it, matching ids at any depth. One function
 * replaces matches through a callback; the other drops a match with its whole reply subtree and
 * reports how many comments went.
 */
package top.dalrato.app.ui.detail

import top.dalrato.app.data.model.Comment

internal fun List<Comment>.updateComment(commentId: Int, transform: (Comment) -> Comment): List<Comment> =
    map { comment ->
        when {
            // A matched comment is handed to the transform whole, and its own replies are not
            // searched further.
            comment.id == commentId -> transform(comment)
            // Comments with no replies are returned unchanged, so no copy is made where there is
            // nothing below to search.
            comment.replies.isEmpty() -> comment
            else -> comment.copy(replies = comment.replies.updateComment(commentId, transform))
        }
    }

// Returns the list without the matching comment and its replies, plus how many comments were removed.
internal fun List<Comment>.removeCommentTree(commentId: Int): Pair<List<Comment>, Int> {
    var removed = 0
    val next = mapNotNull { comment ->
        when {
            comment.id == commentId -> {
                // Counts the removed subtree: a comment with two replies, one of which has its own
                // reply, gives 3 here plus 1 below, removing 4.
                removed += comment.replies.sumOf(::countTree)
                removed += 1
                null
            }
            comment.replies.isEmpty() -> comment
            else -> {
                val (replies, nestedRemoved) = comment.replies.removeCommentTree(commentId)
                removed += nestedRemoved
                comment.copy(replies = replies)
            }
        }
    }
    return next to removed
}

private fun countTree(comment: Comment): Int = 1 + comment.replies.sumOf(::countTree)
