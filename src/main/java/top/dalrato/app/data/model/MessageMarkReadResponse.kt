/*
 * Serializable result carrying a success flag and a marked count, which default to false and zero.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageMarkReadResponse(
    val success: Boolean = false,
    val markedCount: Int = 0,
)
