/*
 * Serializable response with status, text and summary strings, each empty when its field is
 * absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AudioTextResponse(
    val status: String = "",
    val text: String = "",
    val summary: String = ""
)
