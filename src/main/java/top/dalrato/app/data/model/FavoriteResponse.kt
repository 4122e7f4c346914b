/*
 * Serializable result holding a favorited flag and a favorites count, each defaulting when absent
 * from input.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteResponse(
    val favorited: Boolean = false,
    val favorites: Int = 0
)
