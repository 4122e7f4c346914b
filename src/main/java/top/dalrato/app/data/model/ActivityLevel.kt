package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/** 活跃等级快照。 */
@Serializable
data class ActivityLevel(
    val level: Int = 1,
    val name: String = "",
    val score: Int = 0,
    val progress: Int = 0,
    val nextLevelName: String? = null,
    val needScore: Int = 0,
    val manualOverride: Boolean = false,
)
