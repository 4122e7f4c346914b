/*
 * Holds a reset outcome; absent fields decode as success false and a null message.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(
    val success: Boolean = false,
    val message: String? = null
)
