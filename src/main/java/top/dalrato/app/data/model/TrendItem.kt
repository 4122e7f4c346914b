package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 话题热度：标签与帖子数。
 */
@Serializable
data class TrendItem(
    val tag: String = "",
    val count: Int = 0
)
