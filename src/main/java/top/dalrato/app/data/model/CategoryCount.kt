/*
 * Serializable category name and count; missing fields decode to empty string and zero.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryCount(
    val category: String = "",
    val count: Int = 0
)
