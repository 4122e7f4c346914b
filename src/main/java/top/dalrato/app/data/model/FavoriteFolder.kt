/*
 * Serializable folder record whose fields all have defaults, so any of them may be absent when
 * decoding.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteFolder(
    val id: Int = 0,
    val name: String = "",
    val sortOrder: Int = 0,
    val count: Int = 0,
    val createdAt: String = ""
)
