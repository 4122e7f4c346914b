// Stand-in for the captcha SDK's com.alicom.gtcaptcha4.AlicomCaptcha4Config (the SDK is not served by
// any registry): the settings AliyunCaptchaManager builds, kept as given.
package com.alicom.gtcaptcha4

class AlicomCaptcha4Config private constructor(
    val language: String,
    val timeOut: Int,
    val canceledOnTouchOutside: Boolean,
    val debug: Boolean,
) {
    class Builder {
        private var language = "zh"
        private var timeOut = 10_000
        private var canceledOnTouchOutside = true
        private var debug = false

        fun setLanguage(language: String) = apply { this.language = language }
        fun setTimeOut(timeOut: Int) = apply { this.timeOut = timeOut }
        fun setCanceledOnTouchOutside(value: Boolean) = apply { canceledOnTouchOutside = value }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun build() = AlicomCaptcha4Config(language, timeOut, canceledOnTouchOutside, debug)
    }
}
