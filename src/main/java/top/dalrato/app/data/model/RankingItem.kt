/*
 * Serializable ranking entry; every field has a default, so missing JSON keys still decode.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RankingItem(
    val rank: Int = 0,
    val user: RankingUser? = null,
    val likeCount: Int = 0,
    val targetName: String? = null,
    val count: Int = 0
)
