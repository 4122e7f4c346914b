/*
 * Describes the data sent to create a post: text, an anonymity flag, and an optional target,
 * category, tags and media.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only content and isAnonymous lack defaults, so both must be supplied; other omitted fields stay
 * null, except category.
 */
@Serializable
data class CreatePostRequest(
    val content: String,
    val targetName: String? = null,
    val targetGrade: String? = null,
    val isAnonymous: Boolean,
    val category: String = "表白",
    val tags: String? = null,
    val images: List<String>? = null,
    val imagePreviews: List<String>? = null,
    val videos: List<String>? = null,
    val videoPreviews: List<String>? = null,
    val livePhotos: List<LivePhoto>? = null,
    val audioUrl: String? = null,
    val audioDuration: Int? = null,
    val audioWaveform: List<Int>? = null
)
