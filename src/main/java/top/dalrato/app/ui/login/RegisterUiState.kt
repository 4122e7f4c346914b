/*
 * Holds the whole registration screen state as one immutable value, replaced by copy on each
 * change: quiz progress, the form fields, and flags for sending, submitting and captcha. canSubmit
 * is a quick completeness check and passwordRuleError the stricter password check, both derived
 * from the fields on each read.
 */
package top.dalrato.app.ui.login

data class RegisterUiState(
    val step: RegisterStep = RegisterStep.QUIZ,
    // 答题
    val quizAvailable: Boolean = false,
    val quizQuestions: List<String> = emptyList(),
    val quizAnswers: List<String> = emptyList(),
    val quizError: String? = null,
    val quizSubmitting: Boolean = false,
    val quizFailCount: Int = 0,
    val quizCaptchaPassed: Boolean = false,
    // 注册资料
    val method: RegisterMethod = RegisterMethod.EMAIL,
    val email: String = "",
    val phone: String = "",
    val code: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val nickname: String = "",
    val grade: String = "",
    val gradeOptions: List<String> = emptyList(),
    // 状态
    val captchaEnabled: Boolean = false,
    val captchaAppId: String? = null,
    val sendCountdown: Int = 0,
    val isSending: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val registerSucceeded: Boolean = false,
) {
    /**
     * Needs exactly 6 code characters, at least 6 password characters, a non-blank nickname and
     * grade, and only the contact field of the chosen method; for example, with PHONE chosen, a
     * blank email still passes.
     */
    val canSubmit: Boolean
        get() = !isSubmitting &&
            code.length == 6 &&
            password.length >= 6 &&
            nickname.isNotBlank() &&
            grade.isNotBlank() &&
            (if (method == RegisterMethod.EMAIL) email.isNotBlank() else phone.isNotBlank())

    /**
     * Returns the first failed rule's message, or null if both rules pass. Any character that is
     * neither letter nor digit counts as a symbol, spaces included; "abc123" has two kinds and
     * passes, while "abcdefg" has one and fails.
     */
    fun passwordRuleError(): String? {
        if (password.length < 6) return "密码至少6位"
        val letter = password.any { it.isLetter() }
        val digit = password.any { it.isDigit() }
        val symbol = password.any { !it.isLetterOrDigit() }
        val kinds = listOf(letter, digit, symbol).count { it }
        if (kinds < 2) return "密码需包含字母、数字、符号中的至少两种"
        return null
    }
}
