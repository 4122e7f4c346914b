/*
 * Serializable chat message whose fields all have defaults, so absent keys decode as zero, empty,
 * false or null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AiChatMessage(
    val id: Int = 0,
    val role: String = "",
    val content: String = "",
    val manual: Boolean = false,
    val flagged: Boolean = false,
    val createdAt: String? = null,
)
