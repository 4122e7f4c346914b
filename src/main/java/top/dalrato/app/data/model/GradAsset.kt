/*
 * Holds one media item's metadata (file and thumbnail paths, optional text, dimensions, uploader
 * and review state) as a serializable value.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key, with mediaType
 * falling back to "photo".
 */
@Serializable
data class GradAsset(
    val id: Int = 0,
    val mediaType: String = "photo",
    val filePath: String = "",
    val thumbnailPath: String? = null,
    val title: String? = null,
    val description: String? = null,
    val takenAt: String? = null,
    val createdAt: String = "",
    val width: Int? = null,
    val height: Int? = null,
    val uploader: GradUploader? = null,
    val reviewStatus: String? = null,
    val rejectReason: String? = null,
    val className: String? = null
)
