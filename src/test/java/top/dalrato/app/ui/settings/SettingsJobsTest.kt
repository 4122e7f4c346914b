package top.dalrato.app.ui.settings

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.prefs.BenchmarkReport
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.registerFresh

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    private val users get() = ServiceLocator.userRepository

    /** Edit profile, privacy, bind an email, change the password: each read back from the server. */
    @Test
    fun accountSettingsAreKeptOnTheServer() {
        val me = registerFresh("设置页")
        val edit = EditProfileViewModel(users, ServiceLocator.configRepository, null, null)
        edit.uiState.awaitUntil { !it.isLoading }
        NicknameChangeAction(edit)("新名字")
        BioChangeAction(edit)("新的介绍")
        var saved: String? = null
        edit.save { saved = it }
        edit.uiState.awaitUntil { !it.isSaving && saved != null }
        val profile = runBlocking { users.myProfile() }
        assertEquals("新名字" to "新的介绍", profile.nickname to profile.bio)

        val privacy = PrivacySettingsViewModel(users)
        privacy.uiState.awaitUntil { it.profile != null }
        SetPrivateReference(privacy)(true)
        privacy.uiState.awaitUntil { !it.isSaving }
        assertTrue(runBlocking { users.myProfile() }.isPrivate)

        val bind = BindContactViewModel(users)
        val email = "bind${System.nanoTime()}@campus.example"
        SetTargetReference(bind)(email)
        SendCodeReference(bind)()
        bind.uiState.awaitUntil { it.countdown > 0 }
        SetCodeReference(bind)(Backend.lastCode(email))
        var bound: String? = null
        bind.submit { bound = it }
        bind.uiState.awaitUntil { bound != null }
        assertEquals(email, runBlocking { users.myProfile() }.email)

        val password = ChangePasswordViewModel(users)
        password.submit(FRESH_PASSWORD, "short", "short") {}
        assertEquals("新密码至少 8 位", password.uiState.value.errorMessage)
        var changed: String? = null
        password.submit(FRESH_PASSWORD, "newpass123", "newpass123") { changed = it }
        password.uiState.awaitUntil { changed != null }
        runBlocking {
            ServiceLocator.authRepository.logout()
            ServiceLocator.authRepository.login(email, "newpass123", null)
        }
    }

    /** Deleting the account logs out for good: the old password no longer logs in. */
    @Test
    fun deletedAccountCannotLogIn() {
        val me = registerFresh("要注销")
        val vm = DeleteAccountViewModel(users)
        var done: String? = null
        vm.submit(FRESH_PASSWORD) { done = it }
        vm.uiState.awaitUntil { done != null }
        val failure = runCatching { runBlocking { ServiceLocator.authRepository.login(me.email!!, FRESH_PASSWORD, null) } }
        assertTrue(failure.exceptionOrNull() is ApiException)
    }

    /** The server's tier judgement replaces the local recommendation and marks its source. */
    @Test
    fun serverJudgementOverridesTheLocalTier() {
        val local = BenchmarkReport(
            score = 10, recommendedTier = "smooth", cpuCores = 8, maxFreqMhz = 3200, totalRamGb = 12f, apiLevel = 35,
            isLowRam = false, cpuKiloOpsPerMs = 900f, supportsAgsl = true, supportsBlur = true,
            deviceModel = "Test Phone", durationMs = 1,
        )
        val result = Ref.ObjectRef<BenchmarkReport>().apply { element = local }
        runBlocking { judgePerformanceTier(ServiceLocator.configRepository, result) }
        assertEquals("ultra" to "server-score", result.element.recommendedTier to result.element.tierSource)
        ServiceLocator.performanceSettings.applyReport(result.element)
        assertEquals(result.element.tier, ServiceLocator.performanceSettings.effectiveTier.value)
    }
}
