/*
 * Holds one decoded page of posts, a total count and a more-pages flag.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to an empty list, zero and false.
 */
@Serializable
data class UserPostPage(
    val posts: List<Post> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false
)
