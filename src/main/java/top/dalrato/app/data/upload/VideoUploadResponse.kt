/*
 * Server JSON result of a video upload: file URL, optional preview URL.
 */
package top.dalrato.app.data.upload

import kotlinx.serialization.Serializable

@Serializable
data class VideoUploadResponse(
    val url: String = "",
    val previewUrl: String? = null,
)
