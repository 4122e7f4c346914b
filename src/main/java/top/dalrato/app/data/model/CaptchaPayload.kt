/*
 * Holds four optional captcha strings read from snake_case JSON keys, plus a check that all four
 * are present.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptchaPayload(
    @SerialName("lot_number") val lotNumber: String? = null,
    @SerialName("captcha_output") val captchaOutput: String? = null,
    @SerialName("pass_token") val passToken: String? = null,
    @SerialName("gen_time") val genTime: String? = null
) {
    /**
     * False if any field is null, empty or whitespace-only.
     */
    val isComplete: Boolean
        get() = listOf(lotNumber, captchaOutput, passToken, genTime).all { !it.isNullOrBlank() }
}
