/*
 * Posts plus counts; absent fields decode as an empty list or zero.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FollowingPostsResponse(
    val posts: List<Post> = emptyList(),
    val total: Int = 0,
    val followedCount: Int = 0
)
