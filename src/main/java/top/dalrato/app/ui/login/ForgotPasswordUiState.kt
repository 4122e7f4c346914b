/*
 * Immutable snapshot of the password-reset form: typed fields, send countdown, in-flight flags and
 * result messages, plus checks derived from them.
 */
package top.dalrato.app.ui.login

/** 找回密码页 UI 状态。 */
data class ForgotPasswordUiState(
    val account: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val passwordVisible: Boolean = false,
    val captchaEnabled: Boolean = false,
    val captchaAppId: String? = null,
    val sendCountdown: Int = 0,
    val isSending: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val resetSucceeded: Boolean = false
) {
    /**
     * Any account containing '@', even "a@", counts as an email.
     */
    val isEmail: Boolean get() = account.contains("@")

    /**
     * The code must be exactly 6 characters, and the new password at least 6 characters and equal
     * to the confirmation.
     */
    val canSubmit: Boolean
        get() = !isSubmitting && account.isNotBlank() && code.length == 6 &&
            newPassword.length >= 6 && newPassword == confirmPassword
}
