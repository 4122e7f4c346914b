/*
 * Copies ExoPlayer callbacks into caller-supplied Compose state holders, so UI reading them
 * recomposes. Each event writes its own holders, and a track change can also set the failure flags
 * when the first video track's MIME type is not decodable.
 */
package top.dalrato.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

internal class VideoPlayerListener(
    private val videoAspectRatioState: MutableState<Float>,
    private val isPlayingState: MutableState<Boolean>,
    private val isBufferingState: MutableState<Boolean>,
    private val endedState: MutableState<Boolean>,
    private val failedState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Skips zero or negative sizes so the ratio never divides by zero.
        if (videoSize.width <= 0 || videoSize.height <= 0) return
        val raw = videoSize.width.toFloat() / videoSize.height
        // Inverts the ratio for unapplied quarter turns, e.g. 1920x1080 at 90 degrees gives 1/1.78
        // ≈ 0.56.
        val ratio = when (videoSize.unappliedRotationDegrees) {
            90, 270 -> 1f / raw
            else -> raw
        }
        videoAspectRatioState.value = ratio
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Both flags are recomputed on every state change, so leaving buffering or ended clears
        // them.
        isBufferingState.value = state == Player.STATE_BUFFERING
        endedState.value = state == Player.STATE_ENDED
    }

    override fun onPlayerError(error: PlaybackException) {
        failedState.value = true
        errorMessageState.value = humanizePlaybackError(error)
    }

    override fun onRenderedFirstFrame() {
    }

    override fun onTracksChanged(tracks: Tracks) {
        val videoGroup = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO } ?: return
        // Only the first format of the first video group is checked; the message shows the
        // uppercased MIME subtype, e.g. video/hevc gives HEVC.
        val mime = videoGroup.getTrackFormat(0).sampleMimeType ?: return
        if (!isDecoderAvailable(mime)) {
            failedState.value = true
            errorMessageState.value = "设备不支持该视频编码（${mime.substringAfterLast('/').uppercase()}）"
        }
    }
}
