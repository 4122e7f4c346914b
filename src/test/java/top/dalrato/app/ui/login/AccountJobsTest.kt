package top.dalrato.app.ui.login

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.core.net.appJson
import top.dalrato.app.data.api.AuthApi
import top.dalrato.app.data.model.CaptchaConfig
import top.dalrato.app.data.model.CaptchaPayload
import top.dalrato.app.data.model.RegisterRequest
import top.dalrato.app.data.model.SchoolQuizVerifyRequest
import top.dalrato.app.data.repository.AuthRepository
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.data.repository.SessionCacheCleaner
import top.dalrato.app.testing.Backend

/** Log in, register and reset password through their ViewModels against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val auth get() = ServiceLocator.authRepository

    @Before
    fun setUp() = Backend.ensureRunning()

    /** Runs the main looper (where viewModelScope resumes) until [done] holds. */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun newEmail() = "u${System.nanoTime() % 100_000_000}@campus.example"

    @Test
    fun logInShowsServerErrorThenStoresSessionAndLogsOut() {
        val vm = LoginViewModel(auth, ServiceLocator.captchaManager)
        idleUntil("captcha config") { vm.uiState.value.captchaConfigLoaded }
        vm.onAccountChange(" lin@campus.example ")
        vm.onPasswordChange("wrong-pass1")
        vm.submit()
        idleUntil("error") { vm.uiState.value.errorMessage != null }
        assertEquals("账号或密码错误", vm.uiState.value.errorMessage)

        vm.onPasswordChange("lin12345")
        vm.submit()
        idleUntil("login") { vm.uiState.value.loginSucceeded }
        // The session cookie is stored: /api/auth/me answers with the user.
        val restored = runBlocking { auth.restoreSession() }
        assertEquals("lin@campus.example", (restored as AuthState.LoggedIn).user.email)

        runBlocking { auth.logout() }
        assertEquals(AuthState.LoggedOut, runBlocking { auth.restoreSession() })
    }

    @Test
    fun registerWithQuizAndEmailCodeLogsIn() {
        val vm = RegisterViewModel(auth, ServiceLocator.configRepository, ServiceLocator.captchaManager)
        idleUntil("quiz") { vm.uiState.value.quizAvailable }
        vm.onQuizAnswerChange(0, "笃行")
        vm.onQuizAnswerChange(1, " 求真 ")
        vm.submitQuiz()
        idleUntil("form step") { vm.uiState.value.step == RegisterStep.FORM }

        val email = newEmail()
        vm.onEmailChange(email)
        vm.sendCode()
        idleUntil("code sent") { vm.uiState.value.sendCountdown > 0 }
        vm.onCodeChange(Backend.lastCode(email))
        vm.onPasswordChange("abc123")
        vm.onNicknameChange("新同学")
        vm.onGradeChange(vm.uiState.value.gradeOptions.first())
        vm.submit()
        idleUntil("registered") { vm.uiState.value.registerSucceeded || vm.uiState.value.errorMessage != null }
        assertNull(vm.uiState.value.errorMessage)
        assertEquals(email, (auth.state.value as AuthState.LoggedIn).user.email)
    }

    @Test
    fun resetPasswordThenLogInWithTheNewOne() {
        val email = newEmail()
        runBlocking {
            auth.sendEmailCode(email, "register", null)
            auth.register(RegisterRequest(method = "email", email = email, password = "old123", nickname = "忘了", grade = "2024级", code = Backend.lastCode(email)))
            auth.logout()
        }
        val vm = ForgotPasswordViewModel(auth, ServiceLocator.captchaManager)
        vm.onAccountChange(email)
        vm.sendCode()
        idleUntil("code sent") { vm.uiState.value.sendCountdown > 0 }
        vm.onCodeChange(Backend.lastCode(email))
        vm.onNewPasswordChange("new456!")
        vm.onConfirmPasswordChange("new456!")
        vm.submit()
        idleUntil("reset") { vm.uiState.value.resetSucceeded || vm.uiState.value.errorMessage != null }
        assertTrue(vm.uiState.value.resetSucceeded)

        val user = runBlocking { auth.login(email, "new456!", null) }
        assertEquals(email, user.email)
    }

    @Test
    fun bannedAccountShowsReasonAndExpiry() {
        val vm = LoginViewModel(auth, ServiceLocator.captchaManager)
        idleUntil("captcha config") { vm.uiState.value.captchaConfigLoaded }
        vm.onAccountChange("banned@campus.example")
        vm.onPasswordChange("ban12345")
        vm.submit()
        idleUntil("ban") { !vm.uiState.value.isSubmitting && vm.uiState.value.bannedMessage != null }
        assertEquals("账号已被封禁：多次发布广告（解封时间：2027-01-01T00:00:00Z）", vm.uiState.value.bannedMessage)
        assertNull(vm.uiState.value.errorMessage)
    }

    @Test
    fun repeatedQuizFailuresDemandCaptchaWhosePayloadGoesWithTheNextVerify() {
        // The stand-in keeps captcha off; this repository sees it on and records what is verified.
        val api = ServiceLocator.apiClient.retrofit.create(AuthApi::class.java)
        val verified = mutableListOf<SchoolQuizVerifyRequest>()
        val captchaOnApi = object : AuthApi by api {
            override suspend fun captchaConfig() = CaptchaConfig(appId = "app", enabled = true)
            override suspend fun verifySchoolQuiz(body: SchoolQuizVerifyRequest) =
                api.verifySchoolQuiz(body).also { verified += body }
        }
        val noClean = object : SessionCacheCleaner { override suspend fun clearUserData() {} }
        val payload = CaptchaPayload("lot", "out", "pass", "1")
        var captchas = 0
        val captcha = object : CaptchaManager {
            override suspend fun obtain(captchaId: String) = payload.also { captchas++ }
        }
        val vm = RegisterViewModel(AuthRepository(captchaOnApi, ServiceLocator.prefs, noClean, appJson), ServiceLocator.configRepository, captcha)
        idleUntil("quiz and captcha config") { vm.uiState.value.quizAvailable && vm.uiState.value.captchaEnabled }

        vm.onQuizAnswerChange(0, "错")
        vm.onQuizAnswerChange(1, "错")
        repeat(2) { n ->
            vm.submitQuiz()
            idleUntil("failure ${n + 1}") { vm.uiState.value.quizFailCount == n + 1 && !vm.uiState.value.quizSubmitting }
        }
        assertEquals(0, captchas)

        // The third try asks for a captcha first and shows the info step without verifying.
        vm.submitQuiz()
        idleUntil("info step") { vm.uiState.value.step == RegisterStep.INFO }
        assertEquals(1, captchas)
        assertEquals(2, verified.size)

        vm.continueQuizAfterInfo()
        vm.onQuizAnswerChange(0, "笃行")
        vm.onQuizAnswerChange(1, "求真")
        vm.submitQuiz()
        idleUntil("form step") { vm.uiState.value.step == RegisterStep.FORM }
        assertEquals(1, captchas)
        assertEquals(payload, verified.last().captcha)
    }
}
