/*
 * Serializable wrapper holding BlockItem entries; a missing blocks key decodes as an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlockListResponse(
    val blocks: List<BlockItem> = emptyList()
)
