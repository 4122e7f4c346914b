/*
 * Serializable profile tallies; each count defaults to zero when missing from decoded input.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileCounts(
    val posts: Int = 0,
    val likes: Int = 0,
    val favorites: Int = 0
)
