/*
 * Ranking list tagged by type and period; absent fields decode as empty.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RankingResponse(
    val type: String = "",
    val period: String = "",
    val rankings: List<RankingItem> = emptyList()
)
