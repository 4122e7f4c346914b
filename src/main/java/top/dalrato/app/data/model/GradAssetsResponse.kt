/*
 * Describes one serialized page of GradAsset items plus paging fields.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults, such as page 1 and pageSize 48.
 */
@Serializable
data class GradAssetsResponse(
    val assets: List<GradAsset> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 48,
    val hasMore: Boolean = false
)
