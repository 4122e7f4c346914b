/*
 * Holds one pending follow request decoded with kotlinx.serialization; each field has a default,
 * so JSON missing any key still decodes.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FollowRequestItem(
    val id: Int = 0,
    val followerId: Int = 0,
    val followerNickname: String? = null,
    val followerAvatar: String? = null,
    val followerSlug: String? = null,
    val createdAt: String = ""
)
