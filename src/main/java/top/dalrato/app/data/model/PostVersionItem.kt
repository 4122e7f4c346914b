/*
 * Holds one saved version of a post's content and metadata.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys still decode.
 */
@Serializable
data class PostVersionItem(
    val id: Int = 0,
    val version: Int = 0,
    val content: String = "",
    val targetName: String? = null,
    val targetGrade: String? = null,
    val tags: String? = null,
    val editedByNickname: String? = null,
    val createdAt: String? = null,
)
