/*
 * Describes a serializable page of posts; absent fields decode as an empty list and false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
// 单页帖子数据，posts为当前页帖子列表，hasMore表示是否还有下一页
data class PostPage(
    val posts: List<Post> = emptyList(),
    val hasMore: Boolean = false
)
