/*
 * Decodes a send-message reply; absent fields default to false, 0 and null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val success: Boolean = false,
    val conversationId: Int = 0,
    val message: PrivateMessage? = null
)
