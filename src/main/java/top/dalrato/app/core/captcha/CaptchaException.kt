package top.dalrato.app.core.captcha

/** Surfaced to users when captcha cannot be obtained: SDK error, cancellation, or missing config. */
class CaptchaException(message: String) : Exception(message)
