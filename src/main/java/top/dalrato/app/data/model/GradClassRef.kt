/*
 * Serializable reference carrying only a name, which falls back to its default when absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GradClassRef(
    val name: String = ""
)
