/*
 * Holds the forgot-password screen's state in a single StateFlow and drives two network steps:
 * requesting a reset code by email or SMS, then submitting that code with a new password. Input
 * handlers copy field values into the state. sendCode and submit read a snapshot, validate it,
 * then launch coroutines on viewModelScope that set busy flags and info or error messages. Captcha
 * settings are fetched once at construction and read again whenever a code is sent.
 */
package top.dalrato.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.captcha.CaptchaException
import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.CaptchaPayload
import top.dalrato.app.data.repository.AuthRepository

/**
 * 忘记密码页 ViewModel：发送验证码 → 重置密码。
 */
class ForgotPasswordViewModel(
    private val authRepository: AuthRepository,
    private val captchaManager: CaptchaManager
) : ViewModel() {

    /**
     * Every change goes through update, which applies the copy atomically, so the init fetch, the
     * send, the countdown and submit coroutines don't overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    init {
        // 拉取验证码配置
        viewModelScope.launch {
            try {
                val config = authRepository.fetchCaptchaConfig()
                _uiState.update {
                    it.copy(captchaEnabled = config.enabled, captchaAppId = config.appId)
                }
            } catch (_: ApiException) {
                // If the config request fails with ApiException, codes are later sent without a
                // captcha payload.
                _uiState.update { it.copy(captchaEnabled = false) }
            }
        }
    }

    fun onAccountChange(value: String) {
        // Both messages are cleared so stale feedback disappears as soon as the account is edited.
        _uiState.update { it.copy(account = value, errorMessage = null, infoMessage = null) }
    }

    fun onCodeChange(value: String) {
        // Keeps digits only and at most six of them, e.g. "12a34 5678" becomes "123456".
        _uiState.update { it.copy(code = value.filter(Char::isDigit).take(6), errorMessage = null) }
    }

    fun onNewPasswordChange(value: String) {
        _uiState.update { it.copy(newPassword = value, errorMessage = null) }
    }

    fun onConfirmPasswordChange(value: String) {
        _uiState.update { it.copy(confirmPassword = value, errorMessage = null) }
    }

    fun togglePasswordVisible() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    // ─── 发送验证码 ─────────────────────────────────
    fun sendCode() {
        val snapshot = _uiState.value
        // Ignores taps while a send is in flight or the resend countdown is still above zero.
        if (snapshot.isSending || snapshot.sendCountdown > 0) return

        val account = snapshot.account.trim()
        if (account.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请输入注册邮箱或手机号") }
            return
        }
        // Only the length is checked for non-email accounts, so "1380013800" (10 characters) is
        // rejected while any 11 characters pass.
        if (!snapshot.isEmail && account.length < 11) {
            _uiState.update { it.copy(errorMessage = "手机号格式不正确") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, errorMessage = null, infoMessage = null) }
            try {
                // A missing appId throws CaptchaException, which the catch below turns into an
                // error message like any other captcha failure.
                val captcha: CaptchaPayload? = if (snapshot.captchaEnabled) {
                    val appId = snapshot.captchaAppId
                        ?: throw CaptchaException("验证码配置缺失，请稍后重试")
                    captchaManager.obtain(appId)
                } else {
                    null
                }
                if (snapshot.isEmail) {
                    authRepository.sendEmailCode(account, "reset", captcha)
                } else {
                    authRepository.sendSmsCode(account, "reset", captcha)
                }
                // The countdown must be set before startCountdown runs, because that loop exits at
                // once when the value is 0.
                _uiState.update {
                    it.copy(
                        isSending = false,
                        sendCountdown = 60,
                        infoMessage = if (snapshot.isEmail) "验证码已发送到邮箱，请查收（15 分钟内有效）" else "验证码已发送到手机，请查收"
                    )
                }
                startCountdown()
            } catch (e: CaptchaException) {
                _uiState.update { it.copy(isSending = false, errorMessage = e.message) }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSending = false, errorMessage = e.message) }
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                _uiState.update { it.copy(isSending = false, errorMessage = e.message ?: "发送失败，请稍后重试") }
            }
        }
    }

    private fun startCountdown() {
        viewModelScope.launch {
            // The loop re-reads the live value on each pass, so 60 counts down to 0 in about 60
            // one-second ticks. coerceAtLeast keeps the value from going negative.
            while (_uiState.value.sendCountdown > 0) {
                delay(1000L)
                _uiState.update { it.copy(sendCountdown = (it.sendCountdown - 1).coerceAtLeast(0)) }
            }
        }
    }

    // ─── 提交重置 ───────────────────────────────────
    fun submit() {
        val snapshot = _uiState.value
        // Returns silently when canSubmit is false; the length and character-type checks below set
        // error messages instead.
        if (!snapshot.canSubmit) return

        val pw = snapshot.newPassword
        if (pw.length < 6) {
            _uiState.update { it.copy(errorMessage = "密码至少6位") }
            return
        }
        // 至少包含 2 类字符
        val hasLetter = pw.any(Char::isLetter)
        val hasNumber = pw.any(Char::isDigit)
        val hasSymbol = pw.any { !it.isLetterOrDigit() }
        // Counts character classes, where anything that is neither letter nor digit (including a
        // space) counts as a symbol. "abcdef" gives 1 and is rejected; "abc123" gives 2 and
        // passes.
        val types = listOf(hasLetter, hasNumber, hasSymbol).count { it }
        if (types < 2) {
            _uiState.update { it.copy(errorMessage = "密码需包含字母、数字、符号中的至少两种") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            try {
                // Uses the snapshot taken at tap time, so edits made during the request don't
                // change what is sent.
                val account = snapshot.account.trim()
                val message = authRepository.resetPassword(account, snapshot.code, snapshot.newPassword)
                // The server's reply is shown as the info message, and resetSucceeded tells
                // observers that the reset finished.
                _uiState.update { it.copy(isSubmitting = false, infoMessage = message, resetSucceeded = true) }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message ?: "重置失败，请稍后重试") }
            }
        }
    }

    companion object {
        /**
         * create ignores modelClass and always builds this ViewModel from the captured
         * dependencies, which is why the unchecked cast is suppressed.
         */
        fun factory(authRepository: AuthRepository, captchaManager: CaptchaManager): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return ForgotPasswordViewModel(authRepository, captchaManager) as T
                }
            }
        }
    }
}
