/*
 * Serializable post record holding content, engagement counts and a text timestamp; defaults let
 * missing keys decode.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TopPost(
    val id: Int = 0,
    val slug: String = "",
    val content: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val views: Int = 0,
    val favorites: Int = 0,
    val category: String = "",
    val createdAt: String = "",
)
