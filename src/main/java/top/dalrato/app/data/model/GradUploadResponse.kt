/*
 * Serializable upload result; any missing field falls back to false, zero or null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GradUploadResponse(
    val success: Boolean = false,
    val batchId: Int = 0,
    val count: Int = 0,
    val message: String? = null
)
