/*
 * Drives the login screen through one state flow that the UI observes. Creating the view model
 * starts loading the captcha config, and the input handlers then edit that same state. submit
 * copies the state at call time, gets a captcha payload when captcha is enabled, calls login, and
 * turns each outcome into state fields. A ban goes to bannedMessage, while every other failure
 * goes to errorMessage. The companion factory builds the view model with its two dependencies
 * passed in.
 */
package top.dalrato.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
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
 * 登录页 ViewModel：管理状态、验证码配置加载与验证码+登录提交链路。
 *
 * @property authRepository 鉴权仓库。
 * @property captchaManager 验证码管理器（外部注入）。
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val captchaManager: CaptchaManager,
) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy atomically, so concurrent writers
     * from the UI and coroutines don't lose each other's fields.
     */
    private val _uiState = MutableStateFlow(LoginUiState())

    /** 页面状态流。 */
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    init {
        // This starts from init, so captchaConfigLoaded stays false until the launched request
        // finishes.
        loadCaptchaConfig()
    }

    /**
     * 拉取 captchaAppId 配置。失败时关闭验证码并给出错误提示。
     */
    private fun loadCaptchaConfig() {
        viewModelScope.launch {
            try {
                val config = authRepository.fetchCaptchaConfig()
                _uiState.update {
                    it.copy(
                        captchaConfigLoaded = true,
                        captchaEnabled = config.enabled,
                        captchaAppId = config.appId,
                    )
                }
            } catch (e: ApiException) {
                // 配置拉取失败：降级处理，允许继续尝试登录
                _uiState.update {
                    // Only an ApiException is caught here. It turns captcha off, so a later submit
                    // sends a null payload.
                    it.copy(
                        captchaConfigLoaded = true,
                        captchaEnabled = false,
                        errorMessage = e.message,
                    )
                }
            }
        }
    }

    /** 更新账号（邮箱或手机号）输入，并清除错误提示。 */
    fun onAccountChange(value: String) {
        // Editing clears only errorMessage, so a bannedMessage stays on screen until the next
        // submit.
        _uiState.update { it.copy(account = value, errorMessage = null) }
    }

    /** 更新密码输入，并清除错误提示。 */
    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    /** 切换密码可见性。 */
    fun togglePasswordVisible() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    /**
     * 执行登录提交：验证码校验 -> 登录请求 -> 状态更新。
     */
    fun submit() {
        // This copy is taken before launching, so the request uses the account, password and
        // captcha settings from this moment, even if the user edits during submission.
        val current = _uiState.value
        // When canSubmit is false, the call returns without touching state.
        if (!current.canSubmit) return

        viewModelScope.launch {
            // Both messages are cleared together, so an earlier ban or error disappears while the
            // new attempt runs.
            _uiState.update {
                it.copy(
                    isSubmitting = true,
                    errorMessage = null,
                    bannedMessage = null,
                )
            }

            try {
                val captchaPayload: CaptchaPayload? = if (current.captchaEnabled) {
                    val appId = current.captchaAppId
                    // If captcha is enabled but the app ID is null or blank, the attempt fails
                    // with errorMessage and login is never called.
                    if (appId.isNullOrBlank()) {
                        throw CaptchaException("验证码配置缺失，请稍后重试")
                    }
                    captchaManager.obtain(appId)
                } else {
                    null
                }

                // captchaPayload is null when captcha is disabled.
                authRepository.login(current.account, current.password, captchaPayload)
                _uiState.update { it.copy(isSubmitting = false, loginSucceeded = true) }
            } catch (e: CaptchaException) {
                _uiState.update {
                    it.copy(isSubmitting = false, errorMessage = e.message)
                }
            } catch (e: ApiException) {
                // A ban is shown through bannedMessage rather than errorMessage. For example, reason
                // null and expiry T give "<message>：未说明原因（解封时间：T）".
                if (e.banned) {
                    // A null or blank reason falls back to the default text. Without an expiry,
                    // expireTime is empty and the message ends after the reason.
                    val reason = e.banReason?.takeIf { it.isNotBlank() } ?: "未说明原因"
                    val expireTime = e.banExpiresAt?.let { "（解封时间：$it）" } ?: ""
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            bannedMessage = "${e.message}：$reason$expireTime",
                        )
                    }
                } else {
                    _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
                }
            } catch (e: Exception) {
                // The two specific catches come first, so this handles anything else. A null
                // message falls back to the generic text.
                _uiState.update {
                    it.copy(isSubmitting = false, errorMessage = e.message ?: "登录失败，请稍后重试")
                }
            }
        }
    }

    /** ViewModel 工厂：手动注入依赖。 */
    companion object {
        fun factory(
            authRepository: AuthRepository,
            captchaManager: CaptchaManager,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // This always builds a LoginViewModel, whatever modelClass is requested, and
                    // casts it to T.
                    return LoginViewModel(authRepository, captchaManager) as T
                }
            }
        }
    }
}
