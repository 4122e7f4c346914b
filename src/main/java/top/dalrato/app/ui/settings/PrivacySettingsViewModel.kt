/*
 * Holds the privacy settings screen state. It loads the user's profile when created, then sends
 * each toggle as a partial update with an optimistic flip and a per-field rollback. All state sits
 * in one MutableStateFlow that is exposed read-only. load fills profile, and patch does nothing
 * until a profile is present. Each save runs in its own coroutine, so overlapping saves can finish
 * in any order, and the last response to arrive sets profile.
 */
package top.dalrato.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.ProfileDetail
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.data.repository.UserRepository

class PrivacySettingsViewModel(private val repository: UserRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(PrivacyUiState())
    val uiState: StateFlow<PrivacyUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    /**
     * Clears any earlier error before the request. On ApiException, profile keeps its previous
     * value and only the message is stored.
     */
    fun load() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val profile = repository.myProfile()
                _uiState.update { it.copy(isLoading = false, profile = profile) }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
            }
        }
    }

    /**
     * Each setter passes null for the other field, which patch reads as unchanged.
     */
    fun setPrivate(value: Boolean) = patch(isPrivate = value)
    fun setShowOnlineStatus(value: Boolean) = patch(showOnlineStatus = value)

    private fun patch(isPrivate: Boolean? = null, showOnlineStatus: Boolean? = null) {
        // Toggles before the profile has loaded are dropped. current holds the value restored to
        // this patch's field if this save fails.
        val current = _uiState.value.profile ?: return
        // Optimistic update so the toggle flips immediately.
        _uiState.update {
            // Example: isPrivate is false and setPrivate(true) is called, so the screen shows true
            // and isSaving is true before any request is sent.
            it.copy(
                profile = current.copy(
                    isPrivate = isPrivate ?: current.isPrivate,
                    showOnlineStatus = showOnlineStatus ?: current.showOnlineStatus,
                ),
                isSaving = true,
            )
        }
        // Example: setPrivate(true), then setShowOnlineStatus(false) before the first save
        // returns; if the first fails, isPrivate goes back to false while showOnlineStatus stays
        // false.
        viewModelScope.launch {
            try {
                // The response replaces the whole profile, including fields that other pending
                // patches changed.
                val updated = repository.updateProfile(
                    UpdateProfileRequest(isPrivate = isPrivate, showOnlineStatus = showOnlineStatus),
                )
                _uiState.update { it.copy(isSaving = false, profile = updated) }
            } catch (e: ApiException) {
                // Roll back the optimistic flip on failure.
                _uiState.update {
                    // Only the field this patch sent goes back to current, so flips made by later
                    // patches stay.
                    it.copy(
                        isSaving = false,
                        profile = it.profile?.let { p ->
                            p.copy(
                                isPrivate = if (isPrivate != null) current.isPrivate else p.isPrivate,
                                showOnlineStatus = if (showOnlineStatus != null) current.showOnlineStatus else p.showOnlineStatus,
                            )
                        },
                        errorMessage = e.message,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * create ignores modelClass and always builds this view model, so the cast holds only when
         * this class is requested.
         */
        fun factory(repository: UserRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PrivacySettingsViewModel(repository) as T
        }
    }
}
