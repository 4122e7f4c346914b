package top.dalrato.app.ui.login

/**
 * Top-level private, so visible only inside this file.
 */
private const val QUIZ_FAIL_CAPTCHA_THRESHOLD = 2
