/*
 * Serializable SMS request body; type defaults to "register" and captcha to null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendSmsRequest(
    val phone: String,
    val type: String = "register",
    val captcha: CaptchaPayload? = null
)
