package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 每日签到模型
 */

@Serializable
data class CheckInStatus(
    val checkedIn: Boolean = false,
    val streak: Int = 0,
    val totalDays: Int = 0,
    val recentDays: List<CheckInDay> = emptyList(),
)
