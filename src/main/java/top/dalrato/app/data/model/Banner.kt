/*
 * Serializable banner record in which only id is required; the other fields fall back to their
 * defaults.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Banner(
    val id: Int,
    val title: String? = null,
    val image: String = "",
    val link: String? = null,
    val sortOrder: Int = 0,
)
