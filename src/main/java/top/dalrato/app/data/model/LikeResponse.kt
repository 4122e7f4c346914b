/*
 * Serializable like result: whether liked and the like count, both defaulted when absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LikeResponse(
    val liked: Boolean = false,
    val likes: Int = 0
)
