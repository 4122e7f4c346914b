package top.dalrato.app.ui.music

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.withComposeHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MusicJobTest {
    private val rule = createComposeRule()

    @get:Rule
    val rules = withComposeHost(rule)

    @Before
    fun startBackend() = Backend.ensureRunning()

    private fun serverSettings(): MusicSettings = runBlocking { ServiceLocator.musicRepository.settings() }

    /** The playlist: a track disabled, loop order and volume chosen, the player switched off — all kept on the server. */
    @Test
    fun playlistChoicesAreSaved() {
        registerFresh("听歌人")
        val vm = MusicViewModel(ServiceLocator.musicRepository, isLoggedIn = true)
        assertEquals(listOf("晨读", "晚自习", "毕业季"), vm.uiState.awaitUntil { !it.isLoading }.tracks.map { it.title })
        vm.toggleDisabled(2)
        vm.setLoopMode("order")
        vm.setVolume(0.3f)
        vm.persistVolume()
        vm.setPlayerEnabled(false)
        // The saves run in the background; wait until the server holds all four.
        vm.uiState.awaitUntil {
            serverSettings().let { s -> s.disabledMusicIds == listOf(2) && s.loopMode == "order" && s.volume == 0.3f && !s.playerEnabled }
        }
        assertEquals(listOf(1, 3), MusicPlayerController.state.value.tracks.map { it.id })
        assertFalse(MusicPlayerController.state.value.playerEnabled)
    }

    /** First run for a signed-in user: the setup dialog appears, and confirming saves the choice as done. */
    @Test
    fun firstRunSetupDialogIsConfirmed() {
        registerFresh("新听众")
        rule.setContent {
            MusicBootstrap(ServiceLocator.musicRepository, ServiceLocator.configRepository, ServiceLocator.prefs, isLoggedIn = true)
        }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("设置背景音乐").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("开始收听").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("设置背景音乐").fetchSemanticsNodes().isEmpty() }
        assertEquals(true, serverSettings().setupCompleted)
    }
}
