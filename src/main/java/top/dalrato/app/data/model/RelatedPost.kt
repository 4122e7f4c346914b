/*
 * Holds one related post's summary, counts, optional thumbnail and author details as a
 * serializable value.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding fills absent fields with zero, empty text, false or
 * null.
 */
@Serializable
data class RelatedPost(
    val id: Int = 0,
    val slug: String = "",
    val summary: String = "",
    val category: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val views: Int = 0,
    val favorites: Int = 0,
    val thumbnail: String? = null,
    val isAnonymous: Boolean = false,
    val authorName: String? = null,
    val authorAvatar: String? = null,
    val authorSlug: String? = null,
    val createdAt: String = ""
)
