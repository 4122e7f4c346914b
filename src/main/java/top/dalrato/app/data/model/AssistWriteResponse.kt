/*
 * Serializable response holding a list of string versions, which is empty when the field is
 * absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AssistWriteResponse(
    val versions: List<String> = emptyList()
)
