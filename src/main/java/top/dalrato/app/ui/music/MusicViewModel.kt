/*
 * Connects the music screen to a repository and the shared MusicPlayerController. Loading fetches
 * the track list and, for logged-in users, saved settings, then prepares the player and publishes
 * MusicUiState. Playback commands go straight to the controller. Setting changes update the
 * controller, a private settings copy and sometimes the UI state, then queue a server save that
 * runs only when logged in.
 */
package top.dalrato.app.ui.music

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.core.audio.MusicPlayerState
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.MusicTrack
import top.dalrato.app.data.model.UpdateMusicSettingsRequest
import top.dalrato.app.data.repository.MusicRepository

class MusicViewModel(
    private val repository: MusicRepository,
    private val isLoggedIn: Boolean,
) : ViewModel() {

    /**
     * Starts in the loading state, which is the default, with the login flag fixed for this view
     * model's lifetime.
     */
    private val _uiState = MutableStateFlow(MusicUiState(isLoggedIn = isLoggedIn))
    val uiState: StateFlow<MusicUiState> = _uiState.asStateFlow()
    /**
     * Exposed directly from the shared controller rather than copied into uiState.
     */
    val playerState: StateFlow<MusicPlayerState> = MusicPlayerController.state

    /**
     * Local copy of settings that starts from defaults. The setters keep it current, so load()
     * passes the latest values to the player even when the server fetch fails or is skipped for
     * guests.
     */
    private var settings = MusicSettings()

    /** The last save started; each save waits for it, so the server gets them in order. */
    private var persistJob: Job? = null

    init {
        load()
    }

    /**
     * Only ApiException becomes an error message. On success the player is prepared before the new
     * UI state is published.
     */
    fun load() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val tracks = repository.list()
                if (isLoggedIn) {
                    // A failed settings fetch keeps the current settings.
                    runCatching { repository.settings() }.onSuccess { settings = it }
                }
                MusicPlayerController.prepare(tracks = tracks, settings = settings)
                _uiState.update {
                    it.copy(
                        tracks = tracks,
                        isLoading = false,
                        errorMessage = null,
                        disabledIds = settings.disabledMusicIds.toSet(),
                        playerEnabled = settings.playerEnabled,
                    )
                }
            } catch (error: ApiException) {
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message) }
            }
        }
    }

    fun retry() = load()

    fun playOrToggle(track: MusicTrack) = MusicPlayerController.playOrToggle(track)
    fun toggle() = MusicPlayerController.toggle()
    fun next() = MusicPlayerController.next()
    fun previous() = MusicPlayerController.previous()

    fun setLoopMode(mode: String) {
        MusicPlayerController.setLoopMode(mode)
        settings = settings.copy(loopMode = mode)
        persist(UpdateMusicSettingsRequest(loopMode = mode))
    }

    fun setVolume(value: Float) {
        MusicPlayerController.setVolume(value)
        settings = settings.copy(volume = value)
    }

    /**
     * setVolume saves nothing. This sends the controller's current volume, so one save can cover a
     * run of setVolume calls.
     */
    fun persistVolume() {
        persist(UpdateMusicSettingsRequest(volume = playerState.value.volume))
    }

    fun setPlayerEnabled(enabled: Boolean) {
        MusicPlayerController.setPlayerEnabled(enabled)
        settings = settings.copy(playerEnabled = enabled)
        _uiState.update { it.copy(playerEnabled = enabled) }
        persist(UpdateMusicSettingsRequest(playerEnabled = enabled))
    }

    fun toggleDisabled(trackId: Int) {
        // Toggles membership: add returns false when the id is already present, so it is removed
        // instead. With {3}, toggling 3 gives {} and toggling 5 gives {3, 5}.
        val updated = _uiState.value.disabledIds.toMutableSet().also { ids ->
            if (!ids.add(trackId)) ids.remove(trackId)
        }
        _uiState.update { it.copy(disabledIds = updated) }
        settings = settings.copy(disabledMusicIds = updated.toList())
        MusicPlayerController.setDisabledIds(updated)
        persist(UpdateMusicSettingsRequest(disabledMusicIds = updated.toList()))
    }

    private fun persist(request: UpdateMusicSettingsRequest) {
        // Guests never save. runCatching swallows a failed update, so the job still completes and
        // the next queued save can run.
        if (!isLoggedIn) return
        val previous = persistJob
        persistJob = viewModelScope.launch {
            previous?.join()
            runCatching { repository.updateSettings(request) }
        }
    }

    fun clearPlayerError() = MusicPlayerController.clearError()

    companion object {
        // The returned factory builds a MusicViewModel whatever class is requested, so the cast
        // only holds when MusicViewModel is asked for.
        fun factory(repository: MusicRepository, isLoggedIn: Boolean): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = MusicViewModel(repository, isLoggedIn) as T
            }
        }
    }
}
