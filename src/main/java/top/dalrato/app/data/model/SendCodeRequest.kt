/*
 * Serializable request holding an email, a type defaulting to "register", and an optional captcha.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequest(
    val type: String = "register",
    val email: String,
    val captcha: CaptchaPayload? = null
)
