/*
 * Immutable snapshot of the music screen's data; isLoading defaults to true, so a fresh state
 * reads as loading.
 */
package top.dalrato.app.ui.music

import top.dalrato.app.data.model.MusicTrack

data class MusicUiState(
    val tracks: List<MusicTrack> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val disabledIds: Set<Int> = emptySet(),
    val playerEnabled: Boolean = true,
    val isLoggedIn: Boolean = false,
)
