/*
 * Serializable page of posts; absent fields decode as an empty list and hasMore false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SuccessPostsResponse(val posts: List<Post> = emptyList(), val hasMore: Boolean = false)
