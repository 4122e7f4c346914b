/*
 * Shows a floating record-style player driven by the MusicPlayerController state flow, and renders
 * nothing until the player is enabled and has a current track. Tapping the disc flips a local
 * expanded flag that reveals the playback controls beside it. Button and slider actions go
 * straight to the controller. Loop mode and volume are also saved through suspend calls launched
 * in the composable's scope. nextLoopMode supplies the mode cycle used by the loop button.
 */
package top.dalrato.app.ui.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.core.audio.MusicPlayerState
import top.dalrato.app.ui.components.KyIconButton
import top.dalrato.app.ui.components.KySlider
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.glass

/**
 * 全局迷你播放器：左下角唱片窗，点开展开上一首 / 播放 / 下一首、循环方式与音量。
 * 播放器关闭或尚无曲目时不显示。
 */
@Composable
fun MiniMusicPlayer(modifier: Modifier = Modifier) {
    // Collected with lifecycle awareness, so this composable stops receiving player updates while
    // the host lifecycle is below STARTED.
    val player by MusicPlayerController.state.collectAsStateWithLifecycle()
    val current = player.current
    // This return comes before the remember calls, so when the player hides and reappears, the
    // expanded flag and the spin animation start again from their initial values.
    if (!player.playerEnabled || current == null) return
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    // The transition keeps running while the player is shown. One turn takes 8000 ms with linear
    // easing and restarts at 0, which is 45 degrees per second.
    val spin = rememberInfiniteTransition(label = "disc")
    val angle by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(8_000, easing = LinearEasing), RepeatMode.Restart),
        label = "disc-angle",
    )
    // Padding outside and inside the glass background gives a 12 dp margin and a 6 dp inner gap.
    // The disc below uses the animated angle only while playing, so on pause it snaps back to 0
    // degrees instead of holding its position.
    Row(
        modifier = modifier.padding(12.dp).glass(KyShapes.card).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 唱片：播放时旋转，点击展开 / 收起控制条。
        Box(
            Modifier.size(44.dp)
                .rotate(if (player.isPlaying) angle else 0f)
                .clip(CircleShape)
                .background(BrandGradients.primaryDiag)
                .clickable { expanded = !expanded },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.MusicNote, contentDescription = "音乐", tint = Color.White)
        }
        // Inside a Row, AnimatedVisibility by default fades in and expands horizontally, so the
        // controls slide out beside the disc.
        AnimatedVisibility(visible = expanded) {
            // The fixed 192 dp width keeps the buttons and slider from resizing with the length of
            // the title.
            Column(Modifier.padding(horizontal = 8.dp).width(192.dp)) {
                // A blank title shows the placeholder, and long titles are cut to one line with an
                // ellipsis.
                Text(current.title.ifBlank { "未命名" }, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The click handler is remembered, so the same callback instance is reused
                    // across recompositions.
                    KyIconButton(onClick = remember { previousAction(MusicPlayerController) }) { previousTrackIcon(currentComposer, 0) }
                    // The icon and its description switch between pause and play according to
                    // isPlaying.
                    KyIconButton(onClick = MusicPlayerController::toggle) {
                        Icon(
                            if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (player.isPlaying) "暂停" else "播放",
                        )
                    }
                    KyIconButton(onClick = remember { nextAction(MusicPlayerController) }) { nextTrackIcon(currentComposer, 0) }
                    // The controller is updated first so the icon changes at once, and the new
                    // mode is saved afterwards. Example: tapping in order mode sets single on the
                    // controller, then launches the save of single.
                    KyIconButton(onClick = {
                        val next = nextLoopMode(player.loopMode)
                        MusicPlayerController.setLoopMode(next)
                        scope.launch { saveLoopMode(next) }
                    }) {
                        Icon(
                            when (player.loopMode) {
                                // Any mode other than single or random, including an unknown
                                // string, shows the plain repeat icon.
                                MusicPlayerState.LOOP_SINGLE -> Icons.Filled.RepeatOne
                                MusicPlayerState.LOOP_RANDOM -> Icons.Filled.Shuffle
                                else -> Icons.Filled.Repeat
                            },
                            contentDescription = "循环方式",
                        )
                    }
                }
                // Volume goes to the controller on every drag step but is saved only when the drag
                // ends. The save reads the controller's current state rather than the player value
                // captured at the last recomposition.
                KySlider(
                    value = player.volume,
                    onValueChange = MusicPlayerController::setVolume,
                    onValueChangeFinished = { scope.launch { saveVolume(MusicPlayerController.state.value.volume) } },
                )
            }
        }
    }
}

/** 循环方式按 顺序 → 单曲 → 随机 → 顺序 轮换。 */
internal fun nextLoopMode(mode: String): String = when (mode) {
    // Example: order becomes single and single becomes random. Random and any unrecognized string
    // both become order, so an unexpected stored mode returns to the cycle on the next tap.
    MusicPlayerState.LOOP_ORDER -> MusicPlayerState.LOOP_SINGLE
    MusicPlayerState.LOOP_SINGLE -> MusicPlayerState.LOOP_RANDOM
    else -> MusicPlayerState.LOOP_ORDER
}
