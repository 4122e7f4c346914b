/*
 * Carries a user's aggregate counts and chart data together as one serializable value.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each one as optional, so a
 * missing key decodes to zero or an empty list.
 */
@Serializable
data class UserStats(
    val postsCount: Int = 0,
    val publishedCount: Int = 0,
    val receivedLikes: Int = 0,
    val commentsCount: Int = 0,
    val favoritesCount: Int = 0,
    val receivedFavorites: Int = 0,
    val postTrend: List<TrendPoint> = emptyList(),
    val categoryDistribution: List<CategoryCount> = emptyList(),
    val topPosts: List<TopPost> = emptyList()
)
