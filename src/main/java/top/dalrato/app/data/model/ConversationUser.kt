/*
 * Serializable user record whose every property has a default, so absent keys decode to zero, null
 * or false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationUser(
    val id: Int = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val slug: String? = null,
    val isBanned: Boolean = false,
    val gender: String? = null
)
