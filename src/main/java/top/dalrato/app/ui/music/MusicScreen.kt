/*
 * Builds the music management screen, which has a player on/off switch, a panel for the global
 * player and a list of uploaded tracks that can each be played or excluded from playback.
 * MusicScreen collects two flows from MusicViewModel: uiState, which supplies the track list,
 * loading, error and disabled ids, and playerState, which supplies the current track, playback,
 * loop mode and volume. It passes plain values and callbacks down to the private composables and
 * TrackRow. User actions go back up only through view model methods. The top bar floats over the
 * content and blurs it through a shared HazeState.
 */
package top.dalrato.app.ui.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.audio.MusicPlayerState
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.MusicTrack
import top.dalrato.app.data.repository.MusicRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KyIconButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KySlider
import top.dalrato.app.ui.components.KySwitch
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.gradientBorder
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.softShadow

@Composable
fun MusicScreen(repository: MusicRepository, isLoggedIn: Boolean, onBack: () -> Unit) {
    // The view model is scoped to the current ViewModelStoreOwner, so the factory runs only when
    // the instance is first created. If repository or isLoggedIn change later while that instance
    // lives, the change has no effect.
    val viewModel: MusicViewModel = viewModel(factory = MusicViewModel.factory(repository, isLoggedIn))
    // Both flows are collected only while the lifecycle is at least STARTED, so nothing is
    // collected while the screen is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val player by viewModel.playerState.collectAsStateWithLifecycle()
    // The HazeState is remembered so that the hazeSource on the Scaffold and the KyTopBar keep
    // sharing one instance across recompositions.
    val hazeState = remember { HazeState() }
    val topSpace = topBarSpace()

    Box(Modifier.fillMaxSize()) {
        // The Scaffold is given zero content insets, so it adds no system padding of its own. The
        // column adds topBarSpace at the top, and the list adds bottomBarSpace at its bottom. The
        // aurora strength is 0.12 in dark schemes and 0.07 in light ones.
        Scaffold(
            modifier = Modifier.fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0,0,0,0),
        ) { inner ->
            Column(modifier = Modifier.fillMaxSize().padding(inner).padding(top = topSpace)) {
                // Each method reference is wrapped in remember(viewModel), so children get the
                // same callback instance for as long as the view model stays the same. This lets
                // them skip recomposition when only player or list state changes.
                PlayerSwitchRow(state.playerEnabled, remember(viewModel) { viewModel::setPlayerEnabled })
                PlayerPanel(playerState = player,
                    onToggle = remember(viewModel) { viewModel::toggle },
                    onLoopModeChange = remember(viewModel) { viewModel::setLoopMode },
                    onVolumeChange = remember(viewModel) { viewModel::setVolume },
                    onVolumeChangeFinished = remember(viewModel) { viewModel::persistVolume })
                // The spinner replaces the list only when there is nothing to show yet. A reload
                // that runs while tracks already exist keeps the current list on screen.
                if (state.isLoading && state.tracks.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { KyProgressRing() }
                } else if (state.errorMessage != null && state.tracks.isEmpty()) {
                    // The error screen also appears only when the list is empty, so a failed
                    // refresh leaves earlier tracks visible. The elvis operator is needed because
                    // state is a delegated property and cannot be smart-cast, even though this
                    // branch has already checked that errorMessage is not null.
                    ErrorRetry(state.errorMessage ?: "", remember(viewModel) { viewModel::retry })
                } else if (state.tracks.isEmpty()) {
                    EmptyState("还没有上传音乐")
                } else {
                    // The bottom padding comes from bottomBarSpace, so the last row can scroll
                    // clear of the bottom bar.
                    LazyColumn(contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = bottomBarSpace()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize()) {
                        // Track ids serve as stable keys, which keeps item identity across
                        // updates. The ids must be unique within the list, because LazyColumn
                        // rejects duplicate keys. A row shows as playing only when it is the
                        // current track and the player reports isPlaying, so a paused current
                        // track shows as current but not playing.
                        items(state.tracks, key = { it.id }) { track ->
                            TrackRow(track,
                                isCurrent = player.current?.id == track.id,
                                isPlaying = player.current?.id == track.id && player.isPlaying,
                                disabled = track.id in state.disabledIds,
                                onClick = { viewModel.playOrToggle(track) },
                                onToggleDisabled = { viewModel.toggleDisabled(track.id) })
                        }
                    }
                }
            }
        }
        // The bar is drawn after the Scaffold inside the Box, so it sits above the scrolling
        // content and blurs whatever passes under it.
        KyTopBar("音乐管理", onBack, modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}

/**
 * Shows a label, a description and a switch. The switch hands its new checked value straight to
 * onToggle, and this composable keeps no state of its own.
 */
@Composable
private fun PlayerSwitchRow(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    KyCard(modifier = Modifier.padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("音乐播放器", style = MaterialTheme.typography.bodyMedium)
                Text("关闭后左下角唱片窗会隐藏，也不会自动播放",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            KySwitch(enabled, onToggle)
        }
    }
}

/** 全局播放器面板：封面 + 标题 / 播放按钮 / 循环模式 / 音量。 */
@Composable
private fun PlayerPanel(
    playerState: MusicPlayerState,
    onToggle: () -> Unit,
    onLoopModeChange: (String) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onVolumeChangeFinished: () -> Unit,
) {
    KyCard(modifier = Modifier.padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null coverUrl, or any URL that resolveMediaUrl cannot resolve, leads to the
            // music-note placeholder instead of an image request.
            val cover = resolveMediaUrl(playerState.current?.coverUrl)
            Box(
                Modifier.size(52.dp).clip(KyShapes.media)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (cover != null) {
                    AsyncImage(model = cover, contentDescription = null,
                        modifier = Modifier.size(52.dp).clip(KyShapes.media),
                        contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Filled.MusicNote, contentDescription = null)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(playerState.current?.title ?: "未选择歌曲",
                    style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank artist is treated the same as a missing one and shows a dash, so the
                // second line never renders empty.
                Text(playerState.current?.artist?.takeIf { it.isNotBlank() } ?: "—",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The button is disabled and greyed out while no track is selected, because onToggle
            // would have nothing to play.
            KyIconButton(
                onClick = onToggle,
                enabled = playerState.current != null,
            ) {
                Box(
                    Modifier.size(34.dp).clip(CircleShape)
                        .then(if (playerState.current == null)
                            Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
                        else
                            Modifier.background(BrandGradients.primaryDiag)),
                    contentAlignment = Alignment.Center,
                ) {
                    // While the player is loading, the spinner takes the place of the play or
                    // pause icon inside the same 34dp circle, so the layout does not shift.
                    if (playerState.isLoading) {
                        KyProgressRing(modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp)
                    } else {
                        Icon(
                            if (playerState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (playerState.isPlaying) "暂停" else "播放",
                            modifier = Modifier.size(20.dp),
                            tint = if (playerState.current == null) MaterialTheme.colorScheme.onSurfaceVariant else Color.White,
                        )
                    }
                }
            }
        }
        // The player error appears under the cover row only while playerState.error is not null.
        // It disappears as soon as the state clears it.
        playerState.error?.let { err ->
            Spacer(Modifier.height(6.dp))
            Text(err, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(10.dp))
        // 循环模式
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Loop modes are plain strings compared with equality. If loopMode holds any value
            // other than "order", "single" or "random", no chip appears selected.
            LoopModeChip("顺序", Icons.Filled.Repeat, playerState.loopMode == "order") { onLoopModeChange("order") }
            LoopModeChip("单曲", Icons.Filled.RepeatOne, playerState.loopMode == "single") { onLoopModeChange("single") }
            LoopModeChip("随机", Icons.Filled.Shuffle, playerState.loopMode == "random") { onLoopModeChange("random") }
        }
        Spacer(Modifier.height(4.dp))
        // onVolumeChange fires on every drag step, while onVolumeChangeFinished fires once when
        // the drag ends. Because of this, persistVolume runs once per gesture instead of on every
        // slider movement.
        KySlider(
            value = playerState.volume,
            onValueChange = onVolumeChange,
            onValueChangeFinished = onVolumeChangeFinished,
            valueRange = 0f..1f,
        )
    }
}

/**
 * In the modifier chain, clip comes before clickable, so the ripple stays inside the chip shape.
 * Padding comes after clickable, so the whole padded area responds to taps. A selected chip uses
 * the gradient background with white content.
 */
@Composable
private fun LoopModeChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clip(KyShapes.chip)
            .then(
                if (selected) Modifier.background(BrandGradients.primaryH)
                else Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp),
            tint = if (selected) Color.White else MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(6.dp))
        Text(label,
            fontSize = 13.sp,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
fun TrackRow(track: MusicTrack, isCurrent: Boolean, isPlaying: Boolean, disabled: Boolean,
             onClick: () -> Unit, onToggleDisabled: () -> Unit) {
    // The scheme decides the shadow: black at 0.4 alpha in dark mode, and the brand colour at 0.11
    // alpha in light mode.
    val isDark = isDarkScheme()
    // The current track gets a 1.5dp gradient border in place of the usual glow border, which
    // marks it even when playback is paused.
    val borderModifier = if (isCurrent) Modifier.gradientBorder(width = 1.5.dp, brush = BrandGradients.primaryH, shape = KyShapes.card)
        else Modifier.cardGlowBorder(KyShapes.card)
    // The shadow is applied before clip, so the clip does not cut it off. When a track is
    // disabled, tapping the row does nothing, but the button at the end stays active so the track
    // can still be restored.
    val rowModifier = Modifier.fillMaxWidth()
        .softShadow(if (isDark) Color.Black else brandPrimary,
            18.dp, if (isDark) 0.4f else 0.11f, 12.dp, 4.dp)
        .clip(KyShapes.card)
        .background(MaterialTheme.colorScheme.surface)
        .then(borderModifier)
        .clickable(enabled = !disabled, onClick = onClick)
    Box(rowModifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                when {
                    // isPlaying is checked before isCurrent. When called from MusicScreen,
                    // isPlaying is only true for the current track, so the current track shows
                    // pause while playing, the current track shows play while paused, and every
                    // other track shows a note.
                    isPlaying -> Icons.Filled.Pause
                    isCurrent -> Icons.Filled.PlayArrow
                    else -> Icons.Filled.MusicNote
                },
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = when {
                    // For the tint, being disabled takes priority over being current, so a
                    // disabled current track is still drawn in the muted colour.
                    disabled -> MaterialTheme.colorScheme.onSurfaceVariant
                    isCurrent -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank title falls back to a placeholder label, so the row never shows an empty
                // first line.
                Text(track.title.ifBlank { "未命名" },
                    style = MaterialTheme.typography.bodyLarge,
                    color = when {
                        disabled -> MaterialTheme.colorScheme.onSurfaceVariant
                        isCurrent -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank values are dropped before joining. For example, artist "A" with
                // contributor "B" gives "A · 由 B 分享", artist "A" alone gives "A", and when both
                // are blank the result is an empty string and the second line is hidden.
                val extra = listOfNotNull(
                    track.artist?.takeIf { it.isNotBlank() },
                    track.contributor?.takeIf { it.isNotBlank() }?.let { "由 $it 分享" },
                ).joinToString(" · ")
                if (extra.isNotBlank()) {
                    Text(extra, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The button label depends on the disabled flag, and pressing it calls
            // onToggleDisabled whether or not the row itself can be clicked.
            KyGlassButton(text = if (disabled) "恢复" else "不播放", onClick = onToggleDisabled)
        }
    }
}
