package top.dalrato.app.core.captcha

import top.dalrato.app.data.model.CaptchaPayload

/**
 * [CaptchaManager] without captcha support; always fails with [CaptchaException].
 */
class NoopCaptchaManager : CaptchaManager {

    @Throws(CaptchaException::class)
    override suspend fun obtain(captchaId: String): CaptchaPayload {
        // Throws for every captchaId, blank or not.
        throw CaptchaException("暂不支持验证码，请稍后再试")
    }
}
