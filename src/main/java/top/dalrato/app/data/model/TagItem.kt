/*
 * Serializable tag record; defaults let decoding succeed when fields are missing.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TagItem(
    val id: Int = 0,
    val name: String = "",
    val usageCount: Int = 0,
)
