package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as 0 or null.
 */
@Serializable
data class RankingUser(
    val id: Int = 0,
    val nickname: String? = null,
    val avatar: String? = null
)
