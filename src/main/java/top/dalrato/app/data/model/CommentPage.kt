/*
 * Holds one page of comments; absent fields decode as page 1, size 20, no further pages.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentPage(
    val comments: List<Comment> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasMore: Boolean = false
)
