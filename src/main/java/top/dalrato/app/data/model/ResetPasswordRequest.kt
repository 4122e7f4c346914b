/*
 * Carries an account, code and new password as a serializable password-reset request body.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val account: String,
    val code: String,
    val newPassword: String
)
