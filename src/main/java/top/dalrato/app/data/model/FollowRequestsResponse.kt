/*
 * Wraps the follow request list; a missing "requests" key decodes as an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FollowRequestsResponse(
    val requests: List<FollowRequestItem> = emptyList()
)
