/*
 * Holds one user's profile for kotlinx.serialization, with a default on every property so that
 * decoding accepts input that leaves out any key.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing role becomes "USER" and a missing showOnlineStatus becomes true, while the optional
 * text fields become null.
 */
@Serializable
data class ProfileDetail(
    val id: Int = 0,
    val username: String = "",
    val nickname: String? = null,
    val avatar: String? = null,
    val coverImage: String? = null,
    val bio: String? = null,
    val gender: String? = null,
    val grade: String? = null,
    val birthday: String? = null,
    val isPrivate: Boolean = false,
    val showOnlineStatus: Boolean = true,
    val bgmUrl: String? = null,
    val role: String = "USER",
    val email: String? = null,
    val phone: String? = null,
)
