/*
 * Serializable login body of account and password, with an optional captcha payload defaulting to
 * null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val account: String,
    val password: String,
    val captcha: CaptchaPayload? = null
)
