/*
 * Decoded user search page; absent JSON fields fall back to empty, zero or false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UsersSearchResponse(
    val users: List<SearchUser> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false
)
