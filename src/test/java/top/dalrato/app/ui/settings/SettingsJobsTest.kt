/*
 * Drives the settings pages through the launched app as freshly registered users, then checks each
 * change where it is kept. The theme is checked through a second launch and a new ThemeSettings.
 * The profile, privacy flag and bound email are checked through the user repository. The password
 * change and account deletion are checked by trying to sign in as a ServerUser. The helpers open
 * and back navigate by visible text and content description. signedOut reports a login as refused
 * when building a ServerUser throws. The last two tests call ChangePasswordViewModel and
 * judgePerformanceTier without the UI.
 */
package top.dalrato.app.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.prefs.BenchmarkReport
import top.dalrato.app.core.prefs.ThemeSettings
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId
import top.dalrato.app.ui.mine.freshUser
import top.dalrato.app.ui.login.tap
import top.dalrato.app.ui.login.typeInto
import top.dalrato.app.ui.theme.ThemeMode

/** The settings pages through MainActivity, each job read back from the server; then the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Runs before each test, since every test here either registers a user or reads results back
     * from the backend.
     */
    @Before
    fun startBackend() = Backend.ensureRunning()

    /**
     * A getter, so each use fetches ServiceLocator's repository at that moment rather than one
     * captured when the test object was built.
     */
    private val users get() = ServiceLocator.userRepository

    /** From the profile tab through the rows named [rows], e.g. 系统设置 then 账号安全. */
    private fun open(vararg rows: String) {
        rule.tap("我的")
        rows.forEach(rule::tap)
    }

    /**
     * Fires the click action of the 返回 node directly, then waits for idle so the next tap finds
     * the page underneath.
     */
    private fun back() {
        rule.onNode(hasContentDescription("返回")).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * True when constructing a ServerUser with these credentials throws, which the tests read as
     * the server refusing the login.
     */
    private fun signedOut(email: String, password: String) = runCatching { ServerUser(email, password) }.isFailure

    @Test
    fun darkThemeIsKeptAfterRestart() {
        registerFresh("主题${runId()}")
        launchApp().use {
            open("系统设置")
            // Tapping 深色 and then closing the first launch means the second launch must read the
            // choice back from storage.
            rule.tap("深色")
        }
        launchApp().use {
            rule.tap("我的")
            assertEquals(ThemeMode.Dark, ServiceLocator.themeSettings.mode.value)
            // A fresh ThemeSettings over the same prefs must also read Dark, so the mode was
            // written to prefs and not only held in memory.
            assertEquals(ThemeMode.Dark, ThemeSettings(ServiceLocator.prefs).mode.value)
        }
    }

    @Test
    fun editedNicknameAndBioAreKeptOnTheServer() {
        registerFresh("改资料${runId()}")
        val nickname = "新名${runId()}"
        launchApp().use {
            open("编辑资料")
            rule.typeInto("昵称", nickname)
            rule.typeInto("个人介绍", "新的介绍")
            rule.tap("保存")
            rule.awaitText("隐私设置")
            rule.awaitText(nickname)
        }
        // The profile is fetched from the server after the activity is closed, so the check does
        // not depend on what the screen showed.
        val profile = runBlocking { users.myProfile() }
        assertEquals(nickname to "新的介绍", profile.nickname to profile.bio)
    }

    @Test
    fun privateAccountGetsAFollowRequest() {
        // fan's email and nickname are used later, to follow as that user and to find the request
        // on screen.
        val fan = registerFresh("粉丝${runId()}")
        // Music set-up done: its first-run dialog has switches of its own.
        val me = freshUser("私密${runId()}")
        launchApp().use {
            open("隐私设置")
            // The first switch is 私密账号（关注需经你同意）.
            rule.waitUntil(20_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
            // Clicks the first toggleable node through its semantics action; the wait above
            // ensures at least one exists.
            rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            // Polls the server until the profile reports private, so the follow below reaches an
            // account that is already private.
            rule.waitUntil(20_000) { runBlocking { users.myProfile() }.isPrivate }
            // fan follows me through the API. For a private account this must show up under 关注申请.
            ServerUser(fan.email!!, FRESH_PASSWORD).call("POST", "api/follows/${me.id}")
            back()
            rule.tap("关注申请")
            rule.awaitText(fan.nickname!!)
        }
    }

    @Test
    fun changedPasswordLogsIn() {
        val me = registerFresh("改密码${runId()}")
        launchApp().use {
            open("系统设置", "账号安全")
            rule.typeInto("当前密码", FRESH_PASSWORD)
            rule.typeInto("新密码（至少 8 位）", "newpass123")
            rule.typeInto("确认新密码", "newpass123")
            rule.tap("修改密码")
            // Polls until the new password signs in on the server. The old password is checked
            // only after the activity closes.
            rule.waitUntil(20_000) { !signedOut(me.email!!, "newpass123") }
        }
        assertTrue(signedOut(me.email!!, FRESH_PASSWORD))
    }

    @Test
    fun bindEmailWithTheMailedCode() {
        registerFresh("绑邮箱${runId()}")
        val email = "bind${runId()}@campus.example"
        launchApp().use {
            open("系统设置", "账号安全", "绑定邮箱 / 手机号")
            rule.typeInto("邮箱", email)
            rule.tap("发送验证码")
            rule.awaitText("验证码已发送")
            // Types the code Backend.lastCode returns for this address, read after the app
            // reported the code as sent.
            rule.typeInto("验证码", Backend.lastCode(email))
            rule.tap("绑定")
            rule.awaitText("邮箱：$email", substring = true)
        }
        assertEquals(email, runBlocking { users.myProfile() }.email)
    }

    @Test
    fun deletedAccountCannotLogIn() {
        val me = registerFresh("要注销${runId()}")
        launchApp().use {
            open("系统设置", "注销账号")
            rule.typeInto("当前密码", FRESH_PASSWORD)
            rule.tap("注销账号")
            // The second tap confirms the deletion. 最新 appearing marks the screen the app lands on
            // afterwards.
            rule.tap("注销")
            rule.awaitText("最新")
        }
        assertTrue(signedOut(me.email!!, FRESH_PASSWORD))
    }

    /** The new password needs 8 characters and the same twice, checked before any request. */
    @Test
    fun newPasswordRule() {
        // Built on the real repository, but both submissions fail local checks, so the no-op
        // callbacks are never needed.
        val vm = ChangePasswordViewModel(users)
        // Five characters fail the length rule, which is reported.
        vm.submit("old", "short", "short") {}
        assertEquals("新密码至少 8 位", vm.uiState.value.errorMessage)
        // Both are long enough, so the mismatch rule is the one reported.
        vm.submit("old", "longenough1", "longenough2") {}
        assertEquals("两次输入的新密码不一致", vm.uiState.value.errorMessage)
    }

    /** The server's tier judgement replaces the local recommendation and marks its source. */
    @Test
    fun serverJudgementOverridesTheLocalTier() {
        // A local report recommending smooth, to be compared with the server's verdict.
        val local = BenchmarkReport(
            score = 10, recommendedTier = "smooth", cpuCores = 8, maxFreqMhz = 3200, totalRamGb = 12f, apiLevel = 35,
            isLowRam = false, cpuKiloOpsPerMs = 900f, supportsAgsl = true, supportsBlur = true,
            deviceModel = "Test Phone", durationMs = 1,
        )
        // judgePerformanceTier writes its verdict back into this Ref's element, so the result is
        // read through result.element.
        val result = Ref.ObjectRef<BenchmarkReport>().apply { element = local }
        runBlocking { judgePerformanceTier(ServiceLocator.configRepository, result) }
        // The server's ultra must replace the local smooth, and tierSource must read server-score.
        assertEquals("ultra" to "server-score", result.element.recommendedTier to result.element.tierSource)
        ServiceLocator.performanceSettings.applyReport(result.element)
        // After applyReport, the judged report's tier must be the effective one.
        assertEquals(result.element.tier, ServiceLocator.performanceSettings.effectiveTier.value)
    }
}
