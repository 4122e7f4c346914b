/*
 * Serializable request body that carries only an uploadId string.
 */
package top.dalrato.app.data.upload

import kotlinx.serialization.Serializable

@Serializable
data class ChunkCompleteRequest(val uploadId: String)
