/*
 * Exercises the account flows end to end. Top-level helpers find nodes by text or label, wait for
 * them and act on them, and each test starts only after Backend.ensureRunning(). Backend.lastCode
 * supplies the mailed codes. Registration, login with a wrong and then the right password,
 * password reset and logout go through the screens, while the banned-account and captcha cases
 * drive LoginViewModel and RegisterViewModel directly. The captcha case wraps the real AuthApi so
 * that captcha reports as on and each quiz verify is recorded, and it pairs this with a
 * CaptchaManager that counts its calls.
 */
package top.dalrato.app.ui.login

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.core.net.appJson
import top.dalrato.app.data.api.AuthApi
import top.dalrato.app.data.model.CaptchaConfig
import top.dalrato.app.data.model.CaptchaPayload
import top.dalrato.app.data.model.SchoolQuizVerifyRequest
import top.dalrato.app.data.repository.AuthRepository
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.data.repository.SessionCacheCleaner
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.awaitMain
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.shows

/**
 * Taps the clickable node that shows [text] once it appears, scrolled into view when it sits in a scrolling
 * page; through its click action, as a row scrolled to the bottom edge sits under the floating bottom bar.
 */
fun ComposeTestRule.tap(text: String) {
    val matcher = hasText(text) and hasClickAction()
    // Waits for exactly one match, so a text that also appears on another clickable node makes the
    // wait time out rather than tap the wrong node.
    waitUntil(20_000) { onAllNodes(matcher).fetchSemanticsNodes().size == 1 }
    val node = onNode(matcher)
    // runCatching swallows the failure for nodes with no scrollable parent, where performScrollTo
    // throws.
    runCatching { node.performScrollTo() }
    node.performSemanticsAction(SemanticsActions.OnClick)
    // Waiting for idle lets the tap's recomposition and navigation settle before the caller's next
    // lookup.
    waitForIdle()
}

/** Types [value] into the ([index]th) text field labelled [label]. */
fun ComposeTestRule.typeInto(label: String, value: String, index: Int = 0) {
    val matcher = hasSetTextAction() and hasText(label)
    // Several fields can share a label, as the two quiz answers do, so the helper waits until
    // index+1 of them exist.
    waitUntil(20_000) { onAllNodes(matcher).fetchSemanticsNodes().size > index }
    val node = onAllNodes(matcher)[index]
    runCatching { node.performScrollTo() }
    // Replacement clears what the field already held, which lets the wrong-password test retype
    // the password.
    node.performTextReplacement(value)
}

/** Taps 发送验证码 and waits until the server has answered (the button counts down). */
fun ComposeTestRule.sendCode() {
    tap("发送验证码")
    // Passes only once the button shows neither label; if the button returns to 发送验证码, the wait
    // times out after 20 seconds.
    waitUntil(20_000) { !shows("发送验证码") && !shows("发送中…") }
}

/** Register, log in, reset the password and log out through MainActivity; then the login and quiz branches under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use reads ServiceLocator's current repository rather than one captured
     * when the test object was made.
     */
    private val auth get() = ServiceLocator.authRepository

    @Before
    fun setUp() = Backend.ensureRunning()

    /** The account's name on the profile tab tells that the app is signed in as it. */
    private fun profileTabShows(nickname: String) {
        rule.tap("我的")
        rule.awaitText(nickname)
        assertTrue(auth.state.value is AuthState.LoggedIn)
    }

    /** Opens the login page from the profile tab, as a signed-out user does. */
    private fun openLogin() {
        rule.tap("我的")
        rule.tap("登录 / 注册")
        rule.awaitText("欢迎回来")
    }

    private fun logIn(account: String, password: String) {
        rule.typeInto("邮箱或手机号", account)
        rule.typeInto("密码", password)
        rule.tap("登录")
    }

    @Test
    fun registerWithTheMailedCodeLandsLoggedIn() {
        val email = "r${runId()}@campus.example"
        val nickname = "新同学${runId()}"
        launchApp().use {
            openLogin()
            rule.tap("注册新账号")
            rule.awaitText("校园答题")
            rule.typeInto("答案", "笃行", 0)
            rule.typeInto("答案", "求真", 1)
            rule.tap("提交答案")
            rule.awaitText("填写资料")
            rule.typeInto("邮箱", email)
            rule.sendCode()
            rule.typeInto("验证码", Backend.lastCode(email))
            rule.typeInto("密码", "abc123")
            rule.typeInto("昵称", nickname)
            // The grade is picked by tapping the clickable node with that text; canSubmit stays
            // false without a grade, as RegisterRulesTest checks.
            rule.tap("2024级")
            rule.tap("注册")
            rule.awaitText(nickname)
            // Beyond the nickname on screen, the signed-in state must carry the email that was
            // just registered.
            assertEquals(email, (auth.state.value as AuthState.LoggedIn).user.email)
        }
    }

    @Test
    fun wrongPasswordShowsTheServersMessageThenTheRightOneLogsIn() {
        val me = registerFresh("登录人${runId()}")
        // registerFresh leaves the account signed in, as the logout test relies on, so logging out
        // first makes the app start signed out.
        runBlocking { auth.logout() }
        launchApp().use {
            openLogin()
            logIn(me.email!!, "wrong-pass1")
            rule.awaitText("账号或密码错误")
            // Only the password is replaced; the account field keeps the value that logIn typed.
            rule.typeInto("密码", FRESH_PASSWORD)
            rule.tap("登录")
            profileTabShows(me.nickname!!)
        }
    }

    @Test
    fun resetPasswordThenLogInWithTheNewOne() {
        val me = registerFresh("忘密码${runId()}")
        runBlocking { auth.logout() }
        launchApp().use {
            openLogin()
            rule.tap("忘记密码？")
            rule.typeInto("邮箱或手机号", me.email!!)
            rule.sendCode()
            rule.typeInto("验证码", Backend.lastCode(me.email!!))
            rule.typeInto("新密码", "new456!")
            rule.typeInto("确认密码", "new456!")
            rule.tap("重置密码")
            rule.awaitText("欢迎回来")
            logIn(me.email!!, "new456!")
            profileTabShows(me.nickname!!)
        }
    }

    @Test
    fun logOutFromTheProfileTab() {
        val me = registerFresh("要退出${runId()}")
        launchApp().use {
            profileTabShows(me.nickname!!)
            rule.tap("退出登录")
            rule.tap("退出")
            rule.awaitText("登录 / 注册")
            // restoreSession reads the stored session anew, so LoggedOut shows that logout cleared
            // what persists, not just what is on screen.
            assertEquals(AuthState.LoggedOut, runBlocking { auth.restoreSession() })
        }
    }

    @Test
    fun bannedAccountShowsReasonAndExpiry() {
        val vm = LoginViewModel(auth, ServiceLocator.captchaManager)
        // Submit is called only after the captcha config has loaded, so it runs with the config
        // known.
        awaitMain { vm.uiState.value.captchaConfigLoaded }
        vm.onAccountChange("banned@campus.example")
        vm.onPasswordChange("ban12345")
        vm.submit()
        awaitMain { !vm.uiState.value.isSubmitting && vm.uiState.value.bannedMessage != null }
        assertEquals("账号已被封禁：多次发布广告（解封时间：2027-01-01T00:00:00Z）", vm.uiState.value.bannedMessage)
        // A ban is reported only through bannedMessage, with its reason and expiry, and
        // errorMessage stays null.
        assertNull(vm.uiState.value.errorMessage)
    }

    @Test
    fun repeatedQuizFailuresDemandCaptchaWhosePayloadGoesWithTheNextVerify() {
        // The stand-in keeps captcha off; this repository sees it on and records what is verified.
        val api = ServiceLocator.apiClient.retrofit.create(AuthApi::class.java)
        val verified = mutableListOf<SchoolQuizVerifyRequest>()
        // Delegation forwards every AuthApi call to the real client except these two overrides.
        val captchaOnApi = object : AuthApi by api {
            override suspend fun captchaConfig() = CaptchaConfig(appId = "app", enabled = true)
            override suspend fun verifySchoolQuiz(body: SchoolQuizVerifyRequest) =
                api.verifySchoolQuiz(body).also { verified += body }
        }
        val noClean = object : SessionCacheCleaner { override suspend fun clearUserData() {} }
        val payload = CaptchaPayload("lot", "out", "pass", "1")
        var captchas = 0
        val captcha = object : CaptchaManager {
            // Returns the same payload every time and counts the calls, so the test can tell
            // whether a payload was reused.
            override suspend fun obtain(captchaId: String) = payload.also { captchas++ }
        }
        val vm = RegisterViewModel(AuthRepository(captchaOnApi, ServiceLocator.prefs, noClean, appJson), ServiceLocator.configRepository, captcha)
        awaitMain { vm.uiState.value.quizAvailable && vm.uiState.value.captchaEnabled }

        vm.onQuizAnswerChange(0, "错")
        vm.onQuizAnswerChange(1, "错")
        repeat(2) { n ->
            vm.submitQuiz()
            // Each wrong submission must raise quizFailCount by one and finish before the next one
            // starts; after two failures no captcha has been requested.
            awaitMain { vm.uiState.value.quizFailCount == n + 1 && !vm.uiState.value.quizSubmitting }
        }
        assertEquals(0, captchas)

        // The third try asks for a captcha first and shows the info step without verifying.
        vm.submitQuiz()
        awaitMain { vm.uiState.value.step == RegisterStep.INFO }
        assertEquals(1, captchas)
        // The third submission obtained a captcha but sent no verify, so the recorded verifies
        // stay at the two failures.
        assertEquals(2, verified.size)

        vm.continueQuizAfterInfo()
        vm.onQuizAnswerChange(0, "笃行")
        vm.onQuizAnswerChange(1, "求真")
        vm.submitQuiz()
        awaitMain { vm.uiState.value.step == RegisterStep.FORM }
        // Still one captcha: the verify after continuing reuses the payload obtained on the third
        // try, and that payload travels in the request body.
        assertEquals(1, captchas)
        assertEquals(payload, verified.last().captcha)
    }
}
