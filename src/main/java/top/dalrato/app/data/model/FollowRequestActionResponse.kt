/*
 * Serializable reply that holds only a status, which is empty when absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FollowRequestActionResponse(
    val status: String = ""
)
