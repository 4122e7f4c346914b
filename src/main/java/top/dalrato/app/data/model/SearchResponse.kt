package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 搜索返回数据
 */
@Serializable
data class SearchResponse(
    val posts: List<Post> = emptyList(),
    val users: List<SearchUser> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false,
    val postTotal: Int? = null,
    val userTotal: Int? = null,
    val aiExpanded: Boolean = false,
    val aiKeywords: List<String> = emptyList(),
)
