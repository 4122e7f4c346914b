package top.dalrato.app.ui.music

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.MusicTrack

/** The player on Robolectric's MediaPlayer: three one-second tracks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MusicLoopTest {
    private val tracks = (1..3).map { MusicTrack(id = 100 + it, title = "第${it}首", audioUrl = "/media/music/loop$it.mp3") }

    @Before
    fun prepare() {
        tracks.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resolveMediaUrl(it.audioUrl)), ShadowMediaPlayer.MediaInfo(1_000, 0))
        }
        // In the foreground, as after a start (an earlier test may have left the app in the background).
        MusicPlayerController.onAppForeground()
        MusicPlayerController.prepare(tracks, MusicSettings(loopMode = "order", autoplayEnabled = false))
        MusicPlayerController.playAt(0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun current() = MusicPlayerController.state.value.current?.id

    /** Runs the current track to its end and returns the one playing next. */
    private fun finishTrack(): Int? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        return current()
    }

    /** Order moves on and wraps, single repeats, random picks another track; previous wraps backwards. */
    @Test
    fun loopModesPickTheNextTrack() {
        assertEquals(102, finishTrack())
        assertEquals(103, finishTrack())
        assertEquals(101, finishTrack())
        MusicPlayerController.setLoopMode("single")
        assertEquals(101, finishTrack())
        MusicPlayerController.setLoopMode("random")
        assertNotEquals(101, finishTrack())
        MusicPlayerController.playAt(0)
        MusicPlayerController.previous()
        assertEquals(103, current())
    }

    /** A track that finishes loading in the background starts only back in the foreground, and not at all with the player off. */
    @Test
    fun loadingTrackStartsOnlyInTheForegroundAndWhenOn() {
        val playing = { MusicPlayerController.state.value.isPlaying }
        // Autoplay on (the current track stays), so coming back resumes.
        MusicPlayerController.prepare(tracks, MusicSettings(loopMode = "order", autoplayEnabled = true))
        MusicPlayerController.playAt(1)
        MusicPlayerController.onAppBackground()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(playing())
        MusicPlayerController.onAppForeground()
        assertTrue(playing())
        MusicPlayerController.playAt(2)
        MusicPlayerController.setPlayerEnabled(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(playing())
    }
}
