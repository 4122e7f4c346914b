/*
 * Serializable check-in payload whose mood and content both default to null when omitted.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInRequest(
    val mood: String? = null,
    val content: String? = null
)
