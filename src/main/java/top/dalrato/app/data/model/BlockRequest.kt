/*
 * Serializable payload naming, by integer id, the user to be blocked.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlockRequest(
    val blockedId: Int
)
