/*
 * Serializable user record where every field has a default, so absent keys decode as 0 or null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUser(
    val id: Int = 0,
    val nickname: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val slug: String? = null,
    val grade: String? = null
)
