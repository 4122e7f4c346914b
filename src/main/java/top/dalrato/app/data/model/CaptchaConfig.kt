/*
 * Captcha settings where missing fields deserialize as a null appId and disabled.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaConfig(
    val appId: String? = null,
    val enabled: Boolean = false
)
