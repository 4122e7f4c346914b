/*
 * Immutable serializable record of a user's profile fields, each with a default value.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to these defaults instead of failing.
 */
@Serializable
data class CommentUser(
    val id: Int = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val gender: String? = null,
    val slug: String? = null,
    val role: String? = null,
    val isDeleted: Boolean = false,
)
