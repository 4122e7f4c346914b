package top.dalrato.app.core.captcha

import top.dalrato.app.data.model.CaptchaPayload

/**
 * Obtains the four-field captcha payload
 * (`lot_number` / `captcha_output` / `pass_token` / `gen_time`) held by [CaptchaPayload].
 */
interface CaptchaManager {
    /**
     * Suspends until a payload is ready; failures are reported as CaptchaException.
     */
    @Throws(CaptchaException::class)
    suspend fun obtain(captchaId: String): CaptchaPayload
}
