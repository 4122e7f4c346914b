/*
 * Serializable request pairing a required postId with an optional folderId, which is null by
 * default.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MoveFavoriteRequest(
    val postId: Int,
    val folderId: Int? = null,
)
