/*
 * Serializable request body for profile changes, holding text fields and two visibility flags.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val nickname: String? = null,
    val avatar: String? = null,
    val coverImage: String? = null,
    val bio: String? = null,
    val gender: String? = null,
    val grade: String? = null,
    val isPrivate: Boolean? = null,
    val showOnlineStatus: Boolean? = null
)
