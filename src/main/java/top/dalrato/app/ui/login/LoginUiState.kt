/*
 * Immutable snapshot of the login form, with captcha config status, in-flight flag and error, ban
 * and success outcomes.
 */
package top.dalrato.app.ui.login

/** 登录页 UI 状态。 */
data class LoginUiState(
    val account: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val captchaEnabled: Boolean = false,
    val captchaAppId: String? = null,
    val captchaConfigLoaded: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val bannedMessage: String? = null,
    val loginSucceeded: Boolean = false
) {
    /**
     * Submission stays blocked until captcha configuration has loaded, even when both fields are
     * filled.
     */
    val canSubmit: Boolean
        get() = !isSubmitting && captchaConfigLoaded &&
            account.isNotBlank() && password.isNotBlank()
}
