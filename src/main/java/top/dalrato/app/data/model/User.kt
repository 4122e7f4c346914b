/*
 * Carries one user's profile as a serializable value; keys missing from the input take the
 * defaults below, so only id is required.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Not every default is empty: role starts as "USER", and showOnlineStatus and profileComplete
 * start as true. A blank nickname such as "  " counts as missing, so displayName returns username.
 */
@Serializable
data class User(
    val id: Int,
    val username: String = "",
    val nickname: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val bio: String? = null,
    val gender: String? = null,
    val grade: String? = null,
    val coverImage: String? = null,
    val birthday: String? = null,
    val isAdmin: Boolean = false,
    val slug: String = "",
    val userCode: String? = null,
    val role: String = "USER",
    val emailVerified: Boolean = false,
    val phoneVerified: Boolean = false,
    val bgmUrl: String? = null,
    val showOnlineStatus: Boolean = true,
    val unreadCount: Int = 0,
    val profileComplete: Boolean = true,
    val missingFields: List<String> = emptyList()
) {
    /** 显示名称：昵称优先，回退用户名 */
    val displayName: String
        get() = nickname?.ifBlank { null } ?: username
}
