/*
 * Serializable holder for a user's numeric id plus optional profile text fields.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id; any absent field defaults to null.
 */
@Serializable
data class SearchUser(
    val id: Int,
    val nickname: String? = null,
    val avatar: String? = null,
    val gender: String? = null,
    val bio: String? = null,
    val grade: String? = null,
    val slug: String? = null,
    val userCode: String? = null,
)
