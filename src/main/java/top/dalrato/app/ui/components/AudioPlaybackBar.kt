/*
 * Renders a tappable voice-message pill that streams one audio URL through an ExoPlayer and shows
 * its play state and elapsed or total time. The URL is resolved first, and all UI state is keyed
 * on the resolved string, so a new URL gets fresh state and a fresh player. A DisposableEffect
 * builds and prepares the player, and its listener writes buffering, playing, failure and duration
 * into Compose state; disposal releases the player and clears the holder. A polling coroutine
 * copies the position every half second, and the click handler reads the same state to choose
 * between retry, pause and play.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import top.dalrato.app.core.net.resolveMediaUrl

/**
 * 语音消息条：点击播放/暂停。
 */
@Composable
fun AudioPlaybackBar(
    audioUrl: String,
    durationSeconds: Int? = null,
    modifier: Modifier = Modifier,
) {
    // If the URL cannot be resolved nothing is drawn, and the function returns before any state or
    // player is created.
    val resolved = resolveMediaUrl(audioUrl) ?: return
    val context = LocalContext.current
    val player = remember(resolved) { mutableStateOf<ExoPlayer?>(null) }
    val isPlaying = remember(resolved) { mutableStateOf(false) }
    // Starts true so the spinner shows until the player reports its first state change.
    val isBuffering = remember(resolved) { mutableStateOf(true) }
    val isFailed = remember(resolved) { mutableStateOf(false) }
    val positionMs = remember(resolved) { mutableLongStateOf(0L) }
    // The caller's seconds seed the total, so 7 becomes 7000 ms; with null or 0 it stays 0 and is
    // filled from the player once it is ready.
    val durationMs = remember(resolved) { mutableLongStateOf((durationSeconds ?: 0).toLong() * 1000L) }

    DisposableEffect(resolved) {
        val exo = ExoPlayer.Builder(context).build()
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    isFailed.value = false
                    // Only fills the duration when the caller gave none, so a supplied length is
                    // never overwritten by the player's own value.
                    if (durationMs.longValue <= 0L) {
                        // The player reports a negative duration while it is unknown, and the
                        // clamp keeps the total at 0 in that case.
                        durationMs.longValue = exo.duration.coerceAtLeast(0L)
                    }
                }
                if (playbackState == Player.STATE_ENDED) {
                    isPlaying.value = false
                    // Pauses and rewinds on end so the clip stops there and the next tap replays
                    // from the start; play-when-ready left set would restart it after the seek.
                    runCatching { exo.pause(); exo.seekTo(0L) }
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onPlayerError(error: PlaybackException) {
                isBuffering.value = false
                isPlaying.value = false
                isFailed.value = true
            }
        })
        exo.setMediaItem(MediaItem.fromUri(resolved))
        // Preparing here starts loading right away, so buffering begins before any tap; sound only
        // starts once play() is called.
        exo.prepare()
        // Publishing the instance changes `instance` below, which restarts the polling effect with
        // the new key.
        player.value = exo
        onDispose {
            runCatching { exo.release() }
            player.value = null
        }
    }

    // Read during composition so the LaunchedEffect key changes whenever the player is created or
    // cleared.
    val instance = player.value
    // 简单进度轮询：每 500ms 刷新一次 position（用于文字展示）
    LaunchedEffect(instance) {
        while (true) {
            val p = player.value
            // Each pass re-reads the holder, so after disposal sets it to null the loop idles and
            // keeps the last position.
            if (p != null) positionMs.longValue = p.currentPosition
            delay(500)
        }
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier
                .clickable {
                    val ex = player.value ?: return@clickable
                    // After an error the player must be prepared again, so a retry clears the
                    // flag, shows the spinner, rewinds, prepares and then plays.
                    if (isFailed.value) {
                        isFailed.value = false
                        isBuffering.value = true
                        runCatching {
                            ex.seekTo(0L)
                            ex.prepare()
                            ex.play()
                        }
                    } else if (isPlaying.value) {
                        ex.pause()
                    } else {
                        ex.play()
                    }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The failure icon wins; the spinner shows only while buffering and not playing;
            // otherwise a pause or play icon matches the current state.
            if (isFailed.value) {
                Icon(
                    imageVector = Icons.Filled.ErrorOutline,
                    contentDescription = "播放失败",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            } else if (isBuffering.value && !isPlaying.value) {
                KyProgressRing(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Icon(
                    imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying.value) "暂停语音" else "播放语音",
                    modifier = Modifier.size(20.dp),
                )
            }
            Spacer(Modifier.size(8.dp))
            val text = when {
                isFailed.value -> "播放失败，点击重试"
                // Elapsed and total time show only while playing, so 65000 and 125000 ms read "语音
                // 1:05 / 2:05". When paused, only the total shows, and with no known duration only
                // the label shows.
                durationMs.longValue > 0L && isPlaying.value ->
                    "语音 ${formatMs(positionMs.longValue)} / ${formatMs(durationMs.longValue)}"
                durationMs.longValue > 0L -> "语音 ${formatMs(durationMs.longValue)}"
                else -> "语音"
            }
            Text(
                text = text,
                color = if (isFailed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Truncates to whole seconds and clamps negatives to zero. Minutes never roll into hours, so
 * 3,725,000 ms gives "62:05".
 */
private fun formatMs(ms: Long): String {
    val sec = (ms / 1000).coerceAtLeast(0)
    val mm = sec / 60
    val ss = sec % 60
    return String.format("%d:%02d", mm, ss)
}
