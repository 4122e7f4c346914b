/*
 * Loads the track list and the user's music settings whenever the login state changes and passes
 * both to MusicPlayerController. It then either opens the first-run setup dialog or notes that the
 * track list has changed. Settings are read and saved through MusicSettingsSync, while the dialog
 * writes through musicRepository. Both paths update the shared tracks and settings state and call
 * prepare again.
 */
package top.dalrato.app.ui.music

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import kotlinx.coroutines.launch
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.MusicTrack
import top.dalrato.app.data.model.UpdateMusicSettingsRequest
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.MusicRepository

@Composable
fun MusicBootstrap(
    musicRepository: MusicRepository,
    configRepository: ConfigRepository,
    securePrefs: SecurePrefs,
    isLoggedIn: Boolean,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var tracks by remember { mutableStateOf<List<MusicTrack>>(emptyList()) }
    var settings by remember { mutableStateOf(MusicSettings()) }
    var showSetup by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }

    // Keyed on isLoggedIn, so the whole load runs again on login and on logout.
    LaunchedEffect(isLoggedIn) {
        MusicPlayerController.attachPrefs(securePrefs)
        val loaded = runCatching { musicRepository.list() }.getOrNull()
        // A failed list call leaves an empty list, but loaded stays null, so the later comparisons
        // are skipped.
        tracks = loaded ?: emptyList()
        MusicSettingsSync.attach(musicRepository, isLoggedIn)
        // When logged out or when the fetch fails, the default MusicSettings are kept and still
        // given to the player.
        val synced = if (isLoggedIn) MusicSettingsSync.fetch()?.also { settings = it } else null
        MusicPlayerController.prepare(tracks, settings)
        if (!isLoggedIn) return@LaunchedEffect
        // Only compare against the remote list when both the track list and the settings were loaded.
        if (loaded == null || synced == null) return@LaunchedEffect
        val config = configRepository.cachedConfig() ?: runCatching { configRepository.refreshConfig() }.getOrNull()
        // A missing config counts as the popup being enabled.
        if (!settings.setupCompleted && (config?.musicSetupPopupEnabled ?: true)) {
            showSetup = true
            return@LaunchedEffect
        }
        val remoteUpdatedAt = config?.musicListUpdatedAt
        val localSeenAt = settings.lastSeenMusicListAt
        if (remoteUpdatedAt.isNullOrBlank()) return@LaunchedEffect
        // The timestamps are compared as strings, which only orders them correctly when both use
        // the same ISO-8601 layout.
        if (!localSeenAt.isNullOrBlank() && remoteUpdatedAt <= localSeenAt) return@LaunchedEffect
        // Disabled ids [3, 7] with tracks [1, 3] give true, because 7 is gone.
        val disabledRemoved = settings.disabledMusicIds.any { disabledId -> loaded.none { it.id == disabledId } }
        // The save result is ignored and the local settings keep their old lastSeenMusicListAt.
        scope.launch {
            MusicSettingsSync.save(UpdateMusicSettingsRequest(lastSeenMusicListAt = Instant.now().toString()))
        }
        if (disabledRemoved) {
            Toast.makeText(context, "音乐列表已更新，部分禁用歌曲已下架", Toast.LENGTH_LONG).show()
        }
    }

    if (showSetup) {
        MusicSetupDialog(
            tracks = tracks,
            initialSettings = settings,
            loading = submitting,
            onConfirm = { volume, loopMode, disabledIds ->
                submitting = true
                scope.launch {
                    // On failure the dialog stays open, and submitting is reset either way so the
                    // user can retry.
                    runCatching {
                        musicRepository.updateSettings(
                            UpdateMusicSettingsRequest(
                                volume = volume,
                                loopMode = loopMode,
                                disabledMusicIds = disabledIds,
                                setupCompleted = true,
                            ),
                        )
                    }.onSuccess { updated ->
                        settings = updated
                        MusicPlayerController.prepare(tracks, updated)
                        showSetup = false
                    }
                    submitting = false
                }
            },
        )
    }
}
