/*
 * Loads the user's notification settings when created and exposes them as a StateFlow of
 * NotificationSettingsUiState. load, which retry also calls, fetches the settings through
 * UserRepository. setEnabled shows the new flag at once and then saves it, restoring the earlier
 * settings on an ApiException. The companion factory builds the model around a given repository.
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
import top.dalrato.app.data.repository.UserRepository

class NotificationSettingsViewModel(
    private val repository: UserRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(NotificationSettingsUiState())
    val uiState: StateFlow<NotificationSettingsUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun retry() {
        load()
    }

    fun setEnabled(enabled: Boolean) {
        // Toggling does nothing until settings have loaded.
        val current = _uiState.value.settings ?: return
        // A toggle made while a save is still pending is dropped.
        if (_uiState.value.isSaving) return
        // Optimistic update; rolled back to the previous settings on failure.
        _uiState.update { it.copy(settings = current.copy(userEnabled = enabled), isSaving = true) }
        viewModelScope.launch {
            try {
                repository.updateNotificationSettings(enabled)
                // On success the optimistic settings stay and only the saving flag clears.
                _uiState.update { it.copy(isSaving = false) }
            } catch (error: ApiException) {
                _uiState.update { it.copy(settings = current, isSaving = false, errorMessage = error.message) }
            }
        }
    }

    fun load() {
        // A retry hides the earlier error while it reloads; settings already shown stay until the
        // new ones arrive.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val settings = repository.notificationSettings()
                _uiState.update { it.copy(settings = settings, isLoading = false) }
            } catch (error: ApiException) {
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message) }
            }
        }
    }

    companion object {
        fun factory(repository: UserRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NotificationSettingsViewModel(repository) as T
            }
    }
}
