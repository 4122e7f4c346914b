/*
 * Serializable description of a file, sent to begin a chunked upload.
 */
package top.dalrato.app.data.upload

import kotlinx.serialization.Serializable

@Serializable
data class ChunkInitRequest(
    val fileName: String,
    val fileSize: Long,
    val fingerprint: String,
    val contentType: String
)
