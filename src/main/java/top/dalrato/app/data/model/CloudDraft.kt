/*
 * Groups a draft's text, target, category, tags and media lists into one immutable value that
 * kotlinx.serialization can encode and decode.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field uses that default instead of
 * failing, and category falls back to its preset string.
 */
@Serializable
data class CloudDraft(
    val id: Int = 0,
    val content: String? = null,
    val targetName: String? = null,
    val targetGrade: String? = null,
    val isAnonymous: Boolean = false,
    val category: String = "表白",
    val tags: String? = null,
    val images: List<String> = emptyList(),
    val videos: List<String> = emptyList(),
    val audioUrl: String? = null,
    val updatedAt: String? = null
)
