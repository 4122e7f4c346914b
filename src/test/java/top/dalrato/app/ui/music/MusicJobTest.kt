/*
 * Drives the music feature against the running backend in two ways: through the launched app's
 * Compose UI, and directly through MusicViewModel. The UI test first gives Robolectric's
 * MediaPlayer shadow media info for three tracks, so they can be played and paused. It then
 * follows the first-run dialog, the music page and the mini player, and reads the shared
 * MusicPlayerController state to check what each click did. The second test calls the ViewModel's
 * setters, polls the server's settings until every choice has landed, and then checks that the
 * controller holds the same choices.
 */
package top.dalrato.app.ui.music

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.core.audio.MusicPlayerState
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId
import top.dalrato.app.ui.mine.freshUser
import top.dalrato.app.ui.mine.openMine

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MusicJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Returns the controller's current snapshot without waiting. It is used right after a click,
     * where the assertion expects the change to have happened already.
     */
    private fun player() = MusicPlayerController.state.value

    /** MediaPlayer's shadow answers through the main looper, which the Compose rule leaves alone. */
    private fun playerUntil(done: (MusicPlayerState) -> Boolean) = MusicPlayerController.state.awaitUntil(done = done)

    /** First run: the setup dialog, in order; on the music page a track played and paused; the mini player skips to the next and cycles the loop mode. */
    @Test
    fun setupThenPlayPauseAndSkip() {
        (1..3).forEach {
            // Each of the three wav paths is resolved to the full URL the player opens and given a
            // 60-second duration, so the shadow MediaPlayer has media info for every track the
            // page can play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resolveMediaUrl("/static/music/$it.wav")), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        // musicSetupDone = false leaves setupCompleted unset on the server, so launching the app
        // shows the first-run dialog awaited below.
        val me = freshUser("听${runId()}", musicSetupDone = false)
        launchApp().use {
            rule.awaitText("设置背景音乐")
            rule.onNodeWithText("顺序").performClick()
            rule.onNodeWithText("开始收听").performClick()
            // The dialog counts as closed once no node shows its title. Only then is the server
            // asked whether the choice was stored.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("设置背景音乐").fetchSemanticsNodes().isEmpty() }
            assertEquals(true, me.call("GET", "api/user/music-settings")["setupCompleted"]?.jsonPrimitive?.boolean)

            rule.openMine("音乐管理")
            // Waits until exactly three nodes read 不播放, which is taken as the sign that the page
            // has loaded its list.
            rule.waitUntil(20_000) { rule.onAllNodesWithText("不播放").fetchSemanticsNodes().size == 3 }
            // Waits for the controller to hold a track and finish loading, so the pick below is
            // made against a settled current track.
            playerUntil { it.current != null && !it.isLoading }
            // Picks whichever of 晨读 and 晚自习 is not already current, so the click below really
            // changes the track. For example, if 晨读 is playing, 晚自习 is picked.
            val pick = listOf("晨读", "晚自习").first { it != player().current?.title }
            rule.onNodeWithText(pick).performClick()
            playerUntil { it.current?.title == pick && it.isPlaying }
            rule.onNodeWithContentDescription("暂停").performClick()
            playerUntil { !it.isPlaying }

            rule.onNodeWithContentDescription("音乐").performClick()
            rule.onNodeWithContentDescription("下一首").performClick()
            // 下一首 moves one step along the list: 晨读 goes to 晚自习, and 晚自习 goes to 毕业季.
            assertEquals(if (pick == "晨读") "晚自习" else "毕业季", player().current?.title)
            // After 顺序 was chosen in setup, one press of 循环方式 is expected to leave the
            // controller's loop mode at single.
            rule.onNodeWithContentDescription("循环方式").performClick()
            assertEquals("single", player().loopMode)
        }
    }

    /**
     * Reads the settings back through the app's repository, blocking the thread. It is called
     * again on every poll below.
     */
    private fun serverSettings(): MusicSettings = runBlocking { ServiceLocator.musicRepository.settings() }

    /** The playlist: a track disabled, loop order and volume chosen, the player switched off — all kept on the server. */
    @Test
    fun playlistChoicesAreSaved() {
        registerFresh("听歌人")
        // Builds the ViewModel directly, with no UI, over the app's shared repository and as a
        // logged-in user.
        val vm = MusicViewModel(ServiceLocator.musicRepository, isLoggedIn = true)
        assertEquals(listOf("晨读", "晚自习", "毕业季"), vm.uiState.awaitUntil { !it.isLoading }.tracks.map { it.title })
        // Disables track id 2, which the server is later expected to report as disabledMusicIds
        // [2].
        vm.toggleDisabled(2)
        vm.setLoopMode("order")
        vm.setVolume(0.3f)
        // persistVolume follows setVolume because the polled server settings must hold 0.3.
        vm.persistVolume()
        vm.setPlayerEnabled(false)
        // The saves run in the background; wait until the server holds all four.
        vm.uiState.awaitUntil {
            // All four values must match in the same reading, and each poll makes a fresh server
            // request.
            serverSettings().let { s -> s.disabledMusicIds == listOf(2) && s.loopMode == "order" && s.volume == 0.3f && !s.playerEnabled }
        }
        // The controller's track list leaves out the disabled id 2, so only ids 1 and 3 remain.
        assertEquals(listOf(1, 3), MusicPlayerController.state.value.tracks.map { it.id })
        assertFalse(MusicPlayerController.state.value.playerEnabled)
    }
}
