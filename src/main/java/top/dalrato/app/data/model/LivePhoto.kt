/*
 * Serializable live photo: still image, optional preview, and video, strings defaulting empty.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LivePhoto(
    val image: String = "",
    val imagePreview: String? = null,
    val video: String = ""
)
