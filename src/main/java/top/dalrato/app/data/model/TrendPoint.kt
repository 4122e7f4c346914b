package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 发帖趋势中的一天：date 为 yyyy-MM-dd。
 */
@Serializable
data class TrendPoint(
    val date: String = "",
    val count: Int = 0
)
