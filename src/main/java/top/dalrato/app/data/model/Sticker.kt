/*
 * Serializable sticker record whose id is required; every other field defaults to empty or zero.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Sticker(
    val id: Int,
    val name: String = "",
    val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0
)
