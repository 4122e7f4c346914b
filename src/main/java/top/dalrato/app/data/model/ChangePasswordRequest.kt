/*
 * Serializable pair of old and new passwords, both required when decoding.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)
