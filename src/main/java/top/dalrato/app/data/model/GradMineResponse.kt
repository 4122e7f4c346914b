/*
 * Serializable holder for a list of assets; a missing assets field decodes as an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GradMineResponse(
    val assets: List<GradMineAsset> = emptyList()
)
