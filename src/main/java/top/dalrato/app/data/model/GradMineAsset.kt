/*
 * Holds one media item's paths, text, review state and optional class reference, read and written
 * as JSON through kotlinx.serialization.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON take these values, and the JSON key
 * "class" maps to classInfo.
 */
@Serializable
data class GradMineAsset(
    val id: Int = 0,
    val mediaType: String = "photo",
    val filePath: String = "",
    val thumbnailPath: String? = null,
    val title: String? = null,
    val description: String? = null,
    val takenAt: String? = null,
    val createdAt: String = "",
    val reviewStatus: String = "pending",
    val rejectReason: String? = null,
    @SerialName("class") val classInfo: GradClassRef? = null,
)
