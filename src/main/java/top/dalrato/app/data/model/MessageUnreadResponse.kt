/*
 * Serializable wrapper for a single count, which defaults to zero when the field is absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageUnreadResponse(
    val count: Int = 0,
)
