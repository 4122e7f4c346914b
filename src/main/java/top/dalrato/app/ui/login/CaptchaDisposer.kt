/*
 * Lets a Compose disposable effect clean up the captcha manager when it leaves composition.
 */
package top.dalrato.app.ui.login

import androidx.compose.runtime.DisposableEffectResult

import top.dalrato.app.core.captcha.AliyunCaptchaManager
import top.dalrato.app.core.captcha.CaptchaManager

class CaptchaDisposer(
    private val captchaManager: CaptchaManager
) : DisposableEffectResult {
    override fun dispose() {
        (captchaManager as? AliyunCaptchaManager)?.destroy()
    }
}
