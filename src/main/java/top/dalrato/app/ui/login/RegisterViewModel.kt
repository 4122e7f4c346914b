/*
 * Drives a two-stage registration, an optional school quiz and then an account form, publishing
 * every change as a new RegisterUiState through uiState. Init loads quiz questions and grade
 * options from config, and captcha settings, in two separate coroutines; with no quiz questions
 * the flow opens straight on the form. Quiz submits go through requestQuizVerify, and after enough
 * failures a captcha comes first, its result kept in quizCaptcha until the next verify. On the
 * form, sendCode gets a captcha when enabled, sends the code and starts a 60-second countdown, and
 * submit builds the request for the chosen method.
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
import top.dalrato.app.data.model.RegisterRequest
import top.dalrato.app.data.model.SchoolQuizQuestion
import top.dalrato.app.data.repository.AuthRepository
import top.dalrato.app.data.repository.ConfigRepository

/**
 * Failed verify count at which a further quiz submit needs a captcha; with 2, the third attempt
 * triggers it.
 */
private const val QUIZ_FAIL_CAPTCHA_THRESHOLD = 2

class RegisterViewModel(
    private val authRepository: AuthRepository,
    private val configRepository: ConfigRepository,
    private val captchaManager: CaptchaManager
) : ViewModel() {

    /**
     * All writes use update, so the init loaders, countdown and submit coroutines each apply their
     * copy to the latest value.
     */
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    /** 答题验证码的结果，随下一次校验请求发出后即作废。 */
    private var quizCaptcha: CaptchaPayload? = null

    /**
     * The two launches are independent: a config failure only leaves the quiz and grade options
     * empty, and an ApiException from the captcha config only turns captcha off.
     */
    init {
        viewModelScope.launch {
            // Prefers the cached config; refreshConfig runs only when there is no cache, and any
            // failure there becomes null.
            val config = configRepository.cachedConfig()
                ?: runCatching { configRepository.refreshConfig() }.getOrNull()
            val quiz: List<SchoolQuizQuestion> = config?.schoolQuiz ?: emptyList()

            // One empty answer slot is made per question so indexes in onQuizAnswerChange line up;
            // for example, 3 questions give ["", "", ""].
            _uiState.update {
                it.copy(
                    quizAvailable = quiz.isNotEmpty(),
                    step = if (quiz.isNotEmpty()) RegisterStep.QUIZ else RegisterStep.FORM,
                    quizQuestions = quiz.map { q -> q.question },
                    quizAnswers = List(quiz.size) { "" },
                    gradeOptions = config?.gradeOptions ?: emptyList()
                )
            }
        }

        viewModelScope.launch {
            try {
                val cfg = authRepository.fetchCaptchaConfig()
                _uiState.update { it.copy(captchaEnabled = cfg.enabled, captchaAppId = cfg.appId) }
            } catch (_: ApiException) {
                _uiState.update { it.copy(captchaEnabled = false) }
            }
        }
    }

    fun onQuizAnswerChange(index: Int, value: String) {
        _uiState.update { state ->
            val answers = state.quizAnswers.toMutableList()
            // An index out of range is ignored rather than throwing, and editing any answer clears
            // the previous quiz error.
            if (index < answers.size) answers[index] = value
            state.copy(quizAnswers = answers, quizError = null)
        }
    }

    fun submitQuiz() {
        val state = _uiState.value
        // Ignores a submit while one is already in flight.
        if (state.quizSubmitting) return

        val answers = state.quizAnswers
        // Blank answers are rejected locally, with no network call and no change to quizFailCount.
        if (answers.any { it.isBlank() }) {
            _uiState.update { it.copy(quizError = "请填写所有空格") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(quizSubmitting = true, quizError = null) }
            try {
                // After repeated failures a captcha is required; passing it leads to the info step instead of a verify call.
                if (state.quizFailCount >= QUIZ_FAIL_CAPTCHA_THRESHOLD && state.captchaEnabled && !state.quizCaptchaPassed) {
                    // A failed captcha or a missing app id throws CaptchaException into the first
                    // catch, so the step stays on QUIZ.
                    quizCaptcha = obtainCaptcha(state)
                    _uiState.update {
                        it.copy(
                            quizSubmitting = false,
                            quizCaptchaPassed = true,
                            quizError = null,
                            step = RegisterStep.INFO
                        )
                    }
                    // This path skips the verify call, so the answers are never checked here.
                    // continueQuizAfterInfo returns to the quiz with quizCaptchaPassed still true,
                    // so the next submit goes on to verify and sends quizCaptcha with it.
                    return@launch
                }
                // Normal path, also taken once quizCaptchaPassed is true; requestQuizVerify itself
                // clears quizSubmitting on success or ApiException.
                requestQuizVerify()
            } catch (e: CaptchaException) {
                _uiState.update { it.copy(quizSubmitting = false, quizError = e.message) }
            } catch (e: Exception) {
                // Other failures, such as network errors, show their message but do not raise
                // quizFailCount, unlike an ApiException from verify.
                val message = e.message ?: "网络错误，请稍后重试"
                _uiState.update { it.copy(quizSubmitting = false, quizError = message) }
            }
        }
    }

    /**
     * Only the step and the error change, so answers typed before the captcha stay in place.
     */
    fun continueQuizAfterInfo() {
        _uiState.update {
            it.copy(
                step = RegisterStep.QUIZ,
                quizError = null
            )
        }
    }

    private suspend fun requestQuizVerify() {
        try {
            // The also block runs after the read, so captcha keeps the old value while the field
            // is already null; answers are trimmed for sending but stay untrimmed in state.
            val captcha = quizCaptcha.also { quizCaptcha = null }
            authRepository.verifySchoolQuiz(_uiState.value.quizAnswers.map { it.trim() }, captcha)
            // Success moves to FORM and resets both quiz counters, so a later quiz attempt would
            // start with no captcha requirement.
            _uiState.update {
                it.copy(
                    quizSubmitting = false,
                    quizError = null,
                    step = RegisterStep.FORM,
                    quizFailCount = 0,
                    quizCaptchaPassed = false
                )
            }
        } catch (e: ApiException) {
            // Each rejected attempt adds one to quizFailCount and drops quizCaptchaPassed; going
            // from 1 to 2 makes the next submit take the captcha branch if captcha is enabled.
            _uiState.update {
                it.copy(
                    quizSubmitting = false,
                    quizError = e.message,
                    quizFailCount = it.quizFailCount + 1,
                    quizCaptchaPassed = false
                )
            }
        }
    }

    /**
     * Throws CaptchaException when the captcha config has no app id, and submitQuiz reports this
     * as a quiz error.
     */
    private suspend fun obtainCaptcha(state: RegisterUiState): CaptchaPayload {
        val appId = state.captchaAppId
            ?: throw CaptchaException("验证码配置缺失，请稍后重试")
        return captchaManager.obtain(appId)
    }

    fun switchMethod(method: RegisterMethod) {
        _uiState.update { it.copy(method = method, errorMessage = null) }
    }

    fun onEmailChange(value: String) {
        _uiState.update { it.copy(email = value, errorMessage = null) }
    }

    fun onPhoneChange(value: String) {
        _uiState.update { it.copy(phone = value, errorMessage = null) }
    }

    fun onCodeChange(value: String) {
        // Keeps only digits, at most 6 of them; "12a3456789" becomes "123456", matching the
        // exact-length check in canSubmit.
        _uiState.update { it.copy(code = value.filter(Char::isDigit).take(6), errorMessage = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun onNicknameChange(value: String) {
        _uiState.update { it.copy(nickname = value, errorMessage = null) }
    }

    fun onGradeChange(value: String) {
        _uiState.update { it.copy(grade = value, errorMessage = null) }
    }

    fun togglePasswordVisible() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun sendCode() {
        val state = _uiState.value
        // No resend while a send is running or while the countdown is above zero.
        if (state.isSending || state.sendCountdown > 0) return

        // Only a light format check on the trimmed value: an email must contain @ and a phone
        // needs at least 11 characters.
        val target = if (state.method == RegisterMethod.EMAIL) state.email.trim() else state.phone.trim()
        if (state.method == RegisterMethod.EMAIL && !target.contains("@")) {
            _uiState.update { it.copy(errorMessage = "邮箱格式不正确") }
            return
        }
        if (state.method == RegisterMethod.PHONE && target.length < 11) {
            _uiState.update { it.copy(errorMessage = "手机号格式不正确") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, errorMessage = null) }
            try {
                // A captcha is fetched for each send only when enabled; a missing app id stops
                // before any code request is made.
                val captcha = if (state.captchaEnabled) {
                    val appId = state.captchaAppId
                        ?: throw CaptchaException("验证码配置缺失，请稍后重试")
                    captchaManager.obtain(appId)
                } else {
                    null
                }
                if (state.method == RegisterMethod.EMAIL) {
                    authRepository.sendEmailCode(target, "register", captcha)
                } else {
                    authRepository.sendSmsCode(target, "register", captcha)
                }
                // The countdown starts only after a successful send, so any failure leaves it at
                // zero and allows an immediate retry.
                _uiState.update { it.copy(isSending = false, sendCountdown = 60) }
                startCountdown()
            } catch (e: CaptchaException) {
                _uiState.update { it.copy(isSending = false, errorMessage = e.message) }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSending = false, errorMessage = e.message) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSending = false, errorMessage = e.message ?: "发送失败，请稍后重试") }
            }
        }
    }

    private fun startCountdown() {
        viewModelScope.launch {
            // Ticks once per second, so the starting 60 reaches 0 after about a minute;
            // coerceAtLeast keeps the value from dropping below 0.
            while (_uiState.value.sendCountdown > 0) {
                delay(1_000)
                _uiState.update { current ->
                    current.copy(sendCountdown = (current.sendCountdown - 1).coerceAtLeast(0))
                }
            }
        }
    }

    fun submit() {
        val state = _uiState.value
        // canSubmit is checked first, so the password rule message only appears once all fields
        // look complete.
        if (!state.canSubmit) return
        val passwordError = state.passwordRuleError()
        if (passwordError != null) {
            _uiState.update { it.copy(errorMessage = passwordError) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            try {
                // Only the contact field for the chosen method is set; email, phone and nickname
                // are trimmed, while password, grade and code are sent as stored.
                val request = if (state.method == RegisterMethod.EMAIL) {
                    RegisterRequest(
                        method = "email",
                        email = state.email.trim(),
                        password = state.password,
                        nickname = state.nickname.trim(),
                        grade = state.grade,
                        code = state.code
                    )
                } else {
                    RegisterRequest(
                        method = "phone",
                        phone = state.phone.trim(),
                        password = state.password,
                        nickname = state.nickname.trim(),
                        grade = state.grade,
                        code = state.code
                    )
                }
                authRepository.register(request)
                // The quiz counters are reset along with registerSucceeded; isSubmitting is also
                // cleared here and in both catch branches.
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        registerSucceeded = true,
                        quizFailCount = 0,
                        quizCaptchaPassed = false
                    )
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message ?: "注册失败，请稍后重试") }
            }
        }
    }

    companion object {
        /**
         * Builds a RegisterViewModel with the given dependencies whatever modelClass is asked for,
         * and the cast relies on callers requesting RegisterViewModel.
         */
        fun factory(
            authRepository: AuthRepository,
            configRepository: ConfigRepository,
            captchaManager: CaptchaManager
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return RegisterViewModel(authRepository, configRepository, captchaManager) as T
            }
        }
    }
}
