/*
 * Follow state and counts; absent fields decode to false, null or zero through the defaults.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FollowStatus(
    val isFollowing: Boolean = false,
    val status: String? = null,
    val remark: String? = null,
    val mutual: Boolean = false,
    val followerCount: Int = 0,
    val followingCount: Int = 0
)
