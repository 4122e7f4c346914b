package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing "trends" key decodes to an empty list.
 */
@Serializable
data class TrendsResponse(
    val trends: List<TrendItem> = emptyList()
)
