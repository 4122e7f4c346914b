/*
 * Serializable body that carries one action string about a follow request.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FollowRequestActionRequest(
    val action: String
)
