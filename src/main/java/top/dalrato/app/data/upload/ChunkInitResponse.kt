/*
 * Serializable reply to a chunked-upload start; every field has a default, so missing JSON keys
 * still decode.
 */
package top.dalrato.app.data.upload

import kotlinx.serialization.Serializable

@Serializable
data class ChunkInitResponse(
    val uploadId: String = "",
    val received: List<Int> = emptyList(),
    val totalChunks: Int = 0,
    val chunkSize: Int = 0,
    val resumed: Boolean = false
)
