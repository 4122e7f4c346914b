/*
 * Shows a video for a post that starts only on tap. Until then it shows a preview image and a play
 * button; after the tap a media3 ExoPlayer built for the resolved address plays inline under an
 * overlay of controls. It also has an error panel with retry or open-externally, and a landscape
 * fullscreen dialog. VideoPlayer owns all playback state, remembered per resolved address, and
 * feeds it from a Player.Listener and a 500 ms position poll. VideoControls and
 * FullscreenVideoDialog only read those values and drive the shared player through togglePlay,
 * seekTo and callbacks. One player is bound to one PlayerView at a time: the inline view leaves
 * composition while the dialog holds it, and the player is released when its effect is disposed.
 */
package top.dalrato.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.ui.theme.BrandPrimary
import top.dalrato.app.ui.theme.BrandSecondary

/**
 * Local aliases for theme colours; BrandIndigo fills the retry button in the error overlay.
 */
private val BrandIndigo = BrandPrimary
private val BrandPurple = BrandSecondary

/**
 * 帖子视频播放器。
 *
 * 包含 缓冲中 / 暂停 / 播完重播 三态图标反馈、底部 seek 进度条（拖拽 Seek），
 * 以及全屏（横屏）播放。
 */
@Composable
fun VideoPlayer(
    url: String,
    previewUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    // When resolveMediaUrl yields null the composable returns here and emits nothing at all, not
    // even the placeholder box.
    val resolved = resolveMediaUrl(url) ?: return
    // May be null; the layout then falls back to a plain dark box under the player.
    val preview = resolveMediaUrl(previewUrl)
    val context = LocalContext.current
    // 用户主动触发后才加载视频本体，默认只显示预览图 + 播放按钮。
    // 状态随视频地址 remember：地址变化时全部重置。
    val started = remember(resolved) { mutableStateOf(false) }

    // Used as the box ratio until onVideoSizeChanged reports the real frame size, so the layout
    // starts at 16:9 and may resize once the first video size arrives.
    val initialRatio = 16f / 9f
    // The player exists only after the tap. Being remembered per address, recompositions reuse the
    // same instance, and a new address gives a fresh one. While null, the listener effect and the
    // poller do nothing with it.
    val player = if (started.value) remember(resolved) { buildPlayer(context, resolved) } else null
    val isPlaying = remember(resolved) { mutableStateOf(false) }
    val isBuffering = remember(resolved) { mutableStateOf(false) }
    // Written every 500 ms by the poll loop, never negative; VideoControls reads it for the seek
    // bar.
    val positionMs = remember(resolved) { mutableStateOf(0L) }
    // Holds the last positive duration seen, so it stays 0 until the player knows the length,
    // which keeps the seek bar disabled.
    val durationMs = remember(resolved) { mutableStateOf(0L) }
    val isFullscreen = remember(resolved) { mutableStateOf(false) }
    val videoAspectRatio = remember(resolved) { mutableStateOf(initialRatio) }
    val playbackEnded = remember(resolved) { mutableStateOf(false) }
    // 播放失败时呈现给用户的原因文本（HTTP 错误/超时 等），并提供"重试/浏览器打开"动作
    val errorMessage = remember(resolved) { mutableStateOf<String?>(null) }
    // Gates the overlays: while true the inline controls are hidden, the fullscreen dialog is not
    // composed and the error panel is drawn on top.
    val playerErrored = remember(resolved) { mutableStateOf(false) }

    // 重试：清除错误状态，重新设置同一地址并准备播放
    fun retry() {
        // Does nothing before the first tap, since no player exists yet.
        val p = player ?: return
        playerErrored.value = false
        errorMessage.value = null
        playbackEnded.value = false
        // Sets the same item again and prepares, so the player leaves the idle state an error
        // leaves it in and reopens the source from the start.
        p.setMediaItem(MediaItem.fromUri(resolved))
        p.prepare()
        p.playWhenReady = true
    }

    // Listen for playback state changes to drive the spinner / ended state / ratio / error
    DisposableEffect(player) {
        val p = player
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onPlaybackStateChanged(state: Int) {
                // `playbackEnded` follows the ENDED state here, so the replay's seek clears it;
                // `retry()` clears it too.
                isBuffering.value = state == Player.STATE_BUFFERING
                playbackEnded.value = state == Player.STATE_ENDED
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Unknown sizes arrive with zero width or height; skipping them keeps the ratio
                // finite and leaves the previous value in place.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    val pixelRatio = videoSize.width.toFloat() / videoSize.height.toFloat()
                    val par = videoSize.pixelWidthHeightRatio
                    // Display ratio equals the pixel ratio times the pixel aspect. For example
                    // 1920x1080 with par 1.0 gives about 1.78, 1440x1080 with par 1.333 also gives
                    // about 1.78, and 720x1280 gives 0.5625, which counts as portrait below.
                    videoAspectRatio.value = par * pixelRatio
                }
            }

            // 播放失败：把底层错误转成中文提示显示在画面上。
            override fun onPlayerError(error: PlaybackException) {
                // Stores the text before raising the flag, so the error panel never reads a stale
                // message when it appears.
                errorMessage.value = humanizePlaybackError(error)
                playerErrored.value = true
            }
        }
        // The listener is attached before prepare so the first buffering and size events are not
        // missed. Keyed on player, this runs once when the tap turns null into an instance.
        p?.addListener(listener)
        p?.prepare()
        p?.playWhenReady = true
        // Releases the player when the key changes or VideoPlayer leaves composition. After this
        // the instance must not be used again, which is why it is remembered per address.
        onDispose { p?.release() }
    }

    // Poll position & duration
    LaunchedEffect(player) {
        // Loops until the effect is cancelled, which happens when player changes or the composable
        // leaves; while player is null it only sleeps.
        while (isActive) {
            val p = player
            if (p != null) {
                // currentPosition can be negative before preparation, so it is clamped to 0.
                positionMs.value = p.currentPosition.coerceAtLeast(0L)
                val d = p.duration
                // Duration reads as negative (unset) until the media length is known, so only
                // positive values are stored.
                if (d > 0) durationMs.value = d
            }
            // Half-second polling sets how often the seek bar and time labels move during
            // playback.
            delay(500)
        }
    }

    val ratio = videoAspectRatio.value
    // Portrait frames, where the ratio is below 1, get a fixed 420 dp height instead of an aspect
    // ratio, so a tall video does not stretch the card to a very tall height.
    val isPortrait = ratio < 1f

    // Children are layered in order: preview, PlayerView, controls, start button and error panel.
    // Each later layer draws on top of the earlier ones.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (isPortrait) Modifier.height(420.dp)
                else Modifier.aspectRatio(ratio)
            )
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF141420)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Preview image underneath the player
        if (preview != null) {
            // Crop fills the box whatever the preview's own ratio, cutting the edges rather than
            // letterboxing.
            AsyncImage(
                model = preview,
                contentDescription = "视频封面",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(modifier = Modifier.fillMaxSize().background(Color(0xFF1B1B2A)))
        }

        // Player view — hide when fullscreen so only Dialog's PlayerView shows.
        if (player != null && !isFullscreen.value) {
            // Created once by factory; update rebinds the player on each recomposition. Leaving
            // composition while fullscreen hands the player to the dialog's view.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The built-in media3 controller is off because VideoControls draws its
                        // own overlay.
                        useController = false
                        setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                        // Keeps the last frame on screen when the player resets, for example
                        // during retry, rather than blanking the view.
                        setKeepContentOnPlayerReset(true)
                        // 透明 shutter，首帧前可透出下层预览图
                        setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.player = player },
            )
        }

        // === 三态中心图标：缓冲中 / 暂停 / 播完重播（仅未出错时显示） ===
        if (player != null && !playerErrored.value) {
            // Inline controls only ever enter fullscreen; leaving it goes through the dialog's
            // onDismiss.
            VideoControls(
                player = player,
                isPlaying = isPlaying.value,
                isBuffering = isBuffering.value,
                ended = playbackEnded.value,
                positionMs = positionMs.value,
                durationMs = durationMs.value,
                isFullscreen = false,
                onToggleFullscreen = { isFullscreen.value = true },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // === 未启动：显示播放按钮，点击后开始加载并播放 ===
        if (!started.value) {
            // The whole box is the tap target. Setting started makes the next composition build
            // the player, and this layer then disappears.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { started.value = true },
                contentAlignment = Alignment.Center,
            ) {
                // Same translucent circle styling as the centre button in VideoControls, so the
                // look does not jump on the first tap.
                Surface(
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.45f),
                ) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = "播放",
                        modifier = Modifier.padding(16.dp).size(44.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        // === 播放错误态：底层报错时显示原因 + 重试 / 浏览器播放 ===
        if (playerErrored.value) {
            // Covers everything, including the PlayerView, with a dimmed panel while playerErrored
            // is true.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = Color.White,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The fallback text shows only when errorMessage is null while the flag is set.
                Text(
                    text = errorMessage.value ?: "视频播放失败",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(14.dp))
                Row {
                    // Retry clears the flag, so the controls come back and, if fullscreen was on,
                    // the dialog reopens.
                    Button(
                        onClick = { retry() },
                        colors = ButtonDefaults.buttonColors(containerColor = BrandIndigo),
                    ) {
                        Text("重试")
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // Gives the system the resolved address to open with whatever app handles it,
                    // independent of the in-app player.
                    OutlinedButton(
                        // 降级：交给系统浏览器/第三方播放器打开
                        onClick = { openInBrowser(context, resolved) },
                    ) {
                        Text("浏览器播放")
                    }
                }
            }
        }
    }

    // Persistent fullscreen Dialog with its own PlayerView
    if (isFullscreen.value && player != null && !playerErrored.value) {
        // Gets the same player and the same polled values as the inline view. Both back navigation
        // and the exit button go through `onDismiss`, which clears fullscreen and hands
        // orientation back to the system. On an error the dialog steps aside so the inline error
        // overlay with its retry shows; after a retry it opens again.
        FullscreenVideoDialog(
            player = player,
            isPlaying = isPlaying.value,
            isBuffering = isBuffering.value,
            ended = playbackEnded.value,
            positionMs = positionMs.value,
            durationMs = durationMs.value,
            onDismiss = {
                isFullscreen.value = false
                // Release the forced landscape orientation
                findActivity(context)?.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            },
        )
    }
}

/**
 * Overlay controls: center play/buffer icon, bottom seek bar + fullscreen toggle.
 *
 * Gesture behaviour:
 * - Tap center → play / pause / replay depending on state
 * - Tap anywhere → toggle controls visibility
 * - Drag seek bar → seek on release
 */
@Composable
private fun VideoControls(
    player: Player,
    isPlaying: Boolean,
    isBuffering: Boolean,
    ended: Boolean,
    positionMs: Long,
    durationMs: Long,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Auto-hide controls after 3 seconds (only when playing)
    val controlsVisible = remember { mutableStateOf(true) }
    // Holds the seek bar position while dragging, and is null otherwise. While set it overrides
    // the polled position, so the 500 ms poll cannot yank the thumb back mid-drag.
    val scrubMs = remember { mutableStateOf<Long?>(null) }

    // Restarts whenever visibility or playing state changes: while playing, visible controls hide
    // after 3 s; while paused they stay. A tap that shows them again starts a fresh 3 s.
    LaunchedEffect(controlsVisible.value, isPlaying) {
        if (controlsVisible.value && isPlaying) {
            delay(3000)
            controlsVisible.value = false
        }
    }

    // Child order matters: the full-size tap layer is first, so the centre button and bottom bar
    // drawn later receive their own taps first.
    Box(modifier = modifier.fillMaxSize()) {
        // === Base layer: tap anywhere to toggle controls ===
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { controlsVisible.value = !controlsVisible.value }
        )

        // === 中心主按钮：播放 / 重播 ===
        // 用 AnimatedVisibility 做淡入/淡出 + 轻微缩放，提升反馈感。
        AnimatedVisibility(
            visible = !isPlaying && !isBuffering, // 暂停时淡入弹出、播放中淡出隐藏；缓冲时让出中心位给转菊
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(
                animationSpec = tween(durationMillis = 200),
            ) + scaleIn(initialScale = 0.7f),
            exit = fadeOut(
                animationSpec = tween(durationMillis = 250),
            ),
        ) {
            // Shown whenever not playing and not buffering, which includes the ended state, where
            // the same tap replays from the start through togglePlay.
            Surface(
                onClick = { togglePlay(ended, player, controlsVisible) },
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.45f),
            ) {
                // The icon switches to Replay only when the ended flag from the player's ENDED
                // state is set.
                Icon(
                    imageVector = if (ended) Icons.Filled.Replay
                        else Icons.Filled.PlayArrow,
                    contentDescription = if (ended) "重新播放" else "播放",
                    modifier = Modifier.padding(16.dp).size(44.dp),
                    tint = Color.White,
                )
            }
        }

        // === 中心缓冲提示：缓冲中显示 Loading Ring ===
        if (isBuffering) {
            // Drawn only while buffering, in the centre the play button gives up in that state.
            KyProgressRing(
                modifier = Modifier.align(Alignment.Center).size(44.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
        }

        // === Bottom layer: slide-up + fade animation on visibility change ===
        AnimatedVisibility(
            visible = controlsVisible.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 220),
                initialOffsetY = { it },
            ) + fadeIn(
                animationSpec = tween(durationMillis = 220),
            ),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis = 220),
                targetOffsetY = { it },
            ) + fadeOut(
                animationSpec = tween(durationMillis = 220),
            ),
        ) {
            // A transparent-to-dark gradient keeps the white icons and text readable over bright
            // frames.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.78f),
                            ),
                        ),
                    )
                    .padding(bottom = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 拖拽中的时间提示——只在需要时显示，不占高度
                if (scrubMs.value != null && durationMs > 0) {
                    // Example: durationMs 60000 and a drag to 0.25 give scrubMs 15000, shown as
                    // "0:15 / 1:00".
                    Text(
                        text = "${formatTime(scrubMs.value!!)} / ${formatTime(durationMs)}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 2.dp),
                    )
                }
                // Control row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Play / pause (bottom-left mini button)
                    KyIconButton(onClick = { togglePlay(ended, player, controlsVisible) }) {
                        // Shows Pause while playing. Unlike the centre button, it does not switch
                        // to Replay at the end, though togglePlay still restarts.
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause
                                else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying) "暂停" else "播放",
                            tint = Color.White,
                        )
                    }

                    // Custom seek bar — drag to pick a position, seek on release
                    val progress = if (durationMs > 0) ((scrubMs.value ?: positionMs).toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                    // The value is a 0..1 fraction. Dragging stores durationMs times the value,
                    // and release seeks to it once and clears scrubMs. The bar is disabled until a
                    // positive duration is known, and the 0..1 clamp keeps a position past the
                    // reported duration from overflowing the bar.
                    KySlider(
                        value = progress,
                        onValueChange = { v ->
                            scrubMs.value = (durationMs * v).toLong()
                        },
                        enabled = durationMs > 0,
                        onValueChangeFinished = {
                            scrubMs.value?.let { player.seekTo(it) }
                            scrubMs.value = null
                        },
                        activeColor = Color.White,
                        inactiveColor = Color.White.copy(alpha = 0.3f),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp),
                    )

                    // Duration
                    Text(
                        text = formatTime(durationMs),
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(end = 4.dp),
                    )

                    // Fullscreen toggle
                    KyIconButton(onClick = onToggleFullscreen) {
                        // The same button is the exit control inside the dialog, where
                        // onToggleFullscreen is the dismiss callback.
                        Icon(
                            imageVector = if (isFullscreen) Icons.Filled.FullscreenExit
                                else Icons.Filled.Fullscreen,
                            contentDescription = if (isFullscreen) "退出全屏" else "全屏",
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-screen video dialog with its own AndroidView PlayerView.
 * System bars hidden; shows the video + the same VideoControls overlay.
 */
@Composable
private fun FullscreenVideoDialog(
    player: Player,
    isPlaying: Boolean,
    isBuffering: Boolean,
    ended: Boolean,
    positionMs: Long,
    durationMs: Long,
    onDismiss: () -> Unit,
) {
    // Captured outside the Dialog because findActivity needs the host's context chain to reach the
    // Activity.
    val context = LocalContext.current

    // Force landscape orientation when entering fullscreen; onDismiss or leaving composition releases it
    DisposableEffect(Unit) {
        // Forced once, when the dialog enters composition. Dispose hands orientation back too, so
        // a dialog that leaves without `onDismiss` (e.g. a new address) does not keep it locked.
        findActivity(context)?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Resets orientation when the dialog leaves composition by any path. This repeats what
        // onDismiss does, so a dialog removed by an error or an address change does not leave the
        // screen locked to landscape.
        onDispose { findActivity(context)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    }

    // With the platform default width off, the dialog can fill the screen. With decor fitting off,
    // its content can draw under the system bars hidden below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The dialog's own view, whose parent provides the dialog window
        val view = LocalView.current

        // Fullscreen window settings
        DisposableEffect(view) {
            // The dialog's view parent exposes the dialog window. If the cast fails, the bars
            // simply stay visible.
            val win = (view.parent as? DialogWindowProvider)?.window
            if (win != null) {
                WindowCompat.setDecorFitsSystemWindows(win, false)
                val ctrl = WindowInsetsControllerCompat(win, view)
                ctrl.hide(WindowInsetsCompat.Type.systemBars())
                // Bars hidden this way reappear briefly on a swipe from the edge and hide again by
                // themselves.
                ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // Nothing to undo: the window and its inset settings go away with the dialog.
            onDispose { }
        }

        // The black backdrop fills the letterbox areas around a FIT-resized video.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // PlayerView must be inflated inside the Dialog's own window.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // Configured like the inline view so the picture looks the same in both
                        // places.
                        useController = false
                        setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                        setKeepContentOnPlayerReset(true)
                        setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.player = null },
                update = { it.player = player },
            )

            // 与内联播放器共用 VideoControls
            VideoControls(
                player = player,
                isPlaying = isPlaying,
                isBuffering = isBuffering,
                ended = ended,
                positionMs = positionMs,
                durationMs = durationMs,
                isFullscreen = true,
                onToggleFullscreen = onDismiss,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

private fun buildPlayer(context: Context, url: String): ExoPlayer {
    // 自定义 User-Agent，并允许跨协议重定向
    val httpFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Linux; Android) DalratoApp")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000)
    // DefaultDataSource serves local and content schemes itself and passes http and https to the
    // factory above, so the user agent, redirects and timeouts apply only to network addresses.
    val dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)

    // Passing true with the audio attributes lets the player handle audio focus, pausing or
    // ducking for other apps. The 5 s seek increments apply to seekBack and seekForward calls.
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true,
        )
        .setSeekBackIncrementMs(5_000)
        .setSeekForwardIncrementMs(5_000)
        .build().apply {
            // Only the item is set here; prepare and playWhenReady are called by the listener
            // effect in VideoPlayer after it attaches its listener.
            setMediaItem(MediaItem.fromUri(url))
            // With repeat off, playback reaches STATE_ENDED, which drives the Replay icon.
            repeatMode = Player.REPEAT_MODE_OFF
        }
}

/**
 * 检测设备是否有可解码该 MIME 类型 1080p 视频的解码器；检测本身出错时按可用处理。
 */
internal fun isDecoderAvailable(mime: String): Boolean = try {
    // Asks about a 1920x1080 frame of the given MIME type, so a decoder limited to smaller sizes
    // counts as unavailable.
    val format = MediaFormat.createVideoFormat(mime, 1920, 1080)
    // REGULAR_CODECS leaves out codecs usable only in tunneled or secure modes. Any match found
    // makes the result true.
    MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format) != null
} catch (_: Throwable) {
    // Any failure during the probe counts as available, so an error in the check itself never
    // blocks playback.
    true
}

/**
 * 将 ExoPlayer 的底层错误码转为给用户看的中文提示；未覆盖的错误码去掉 ERROR_CODE_ 前缀后显示。
 */
internal fun humanizePlaybackError(error: PlaybackException): String = when (error.errorCode) {
    // 超时
    PlaybackException.ERROR_CODE_TIMEOUT ->
        "加载超时，请重试"
    // 源读取失败
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED ->
        "视频源读取失败"
    // 网络层：连接失败 / 连接超时
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
        "网络连接失败，请检查网络后重试"
    // 服务端返回错误 HTTP 状态
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
        "视频地址无效（HTTP 错误）"
    // 解码层：解码失败 / 超出设备解码能力
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ->
        "设备不支持该视频编码"
    else -> error.errorCodeName.removePrefix("ERROR_CODE_")
}

/**
 * Errors such as no app being able to handle the address are swallowed by runCatching, so the
 * button does nothing instead of crashing.
 */
private fun openInBrowser(context: Context, uri: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
}

/**
 * Shared by the centre and bottom-left buttons. It reads the live player state instead of the
 * isPlaying snapshot, so a stale recomposition value does not flip the action.
 */
private fun togglePlay(
    ended: Boolean,
    player: Player,
    controlsVisible: MutableState<Boolean>,
) {
    // At the end, the player is moved back to 0 and prepared again. isPlaying is then false, so
    // the branch below calls play and replay starts.
    if (ended) {
        player.seekTo(0)
        player.prepare()
    }
    // Toggles on the actual current state: pause while playing, otherwise play.
    if (player.isPlaying) {
        player.pause()
    } else {
        player.play()
    }
    // Any button press shows the controls, which restarts the 3 s auto-hide timer in
    // VideoControls.
    controlsVisible.value = true
}

/**
 * Compose hands out wrapped contexts, so the Activity is found by unwrapping baseContext one level
 * at a time.
 */
private fun findActivity(context: Context): Activity? {
    var ctx = context
    // The loop stops at the first Activity, or at a context that is not a ContextWrapper, which
    // gives null.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    // With no Activity, the orientation calls become no-ops through the safe calls at their call
    // sites.
    return null
}

/**
 * Minutes are not capped at 60. For example 125000 ms gives "2:05", 3726000 ms gives "62:06", and
 * 999 ms gives "0:00", since division truncates.
 */
private fun formatTime(ms: Long): String {
    val totalSec = ms / 1000
    val m = totalSec / 60
    val s = totalSec % 60
    // The %02d pattern pads seconds to two digits, so 5 s shows as "05".
    return "%d:%02d".format(m, s)
}
