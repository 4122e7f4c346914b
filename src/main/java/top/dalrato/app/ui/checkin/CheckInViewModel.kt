/*
 * Keeps the check-in screen's state in one StateFlow that only this class writes, always through
 * copy-on-update. Creating the ViewModel starts a status load at once. Submitting reads a snapshot
 * of the form, sets the submitting flag, calls the repository, and on success patches the loaded
 * status and then reloads it. Failures are sorted by the ApiException's kind, and the UI clears
 * the success and profile-incomplete flags through the dismiss methods.
 */
package top.dalrato.app.ui.checkin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.CheckInRepository

/**
 * Drives the check-in screen. Loads status on entry, holds the local form state for
 * the mood buttons + content field, submits via [CheckInRepository], and surfaces
 * errors (including the profile-incomplete case).
 */
class CheckInViewModel(
    private val repository: CheckInRepository,
) : ViewModel() {

    /**
     * Private and mutable so that all writes go through this class, while the UI only reads the
     * read-only view below.
     */
    private val _uiState = MutableStateFlow(CheckInUiState())
    val uiState: StateFlow<CheckInUiState> = _uiState.asStateFlow()

    init {
        loadStatus()
    }

    fun loadStatus() {
        // Set synchronously before the coroutine starts, so the loading flag shows at once and any
        // earlier error message is cleared.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val status = repository.status()
                _uiState.update { it.copy(isLoading = false, status = status) }
            } catch (e: ApiException) {
                // Only ApiException is caught here; other exceptions are not handled in this
                // coroutine.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
            }
        }
    }

    fun onMoodChange(mood: String) {
        // Works as a toggle: calling with the mood already selected, e.g. "happy" then "happy"
        // again, clears it to "".
        _uiState.update { it.copy(mood = if (it.mood == mood) "" else mood) }
    }

    fun onContentChange(value: String) {
        // Input over the limit is dropped as a whole rather than cut short, so the previous
        // content stays.
        if (value.length > CheckInUiState.MAX_CONTENT_LENGTH) return
        _uiState.update { it.copy(content = value) }
    }

    fun submit() {
        // The request uses this snapshot, so edits made after this point do not change what is
        // sent.
        val state = _uiState.value
        if (!state.canSubmit) return
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Blank values, such as "" or "  ", are sent as null.
                val result = repository.checkIn(
                    mood = state.mood.takeIf { it.isNotBlank() },
                    content = state.content.takeIf { it.isNotBlank() },
                )
                // If no status has loaded yet, status stays null, because the safe call skips the
                // copy.
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        successStreak = result.streak,
                        successTotalDays = result.totalDays,
                        // Optimistically mark today as checked so the UI
                        // updates instantly.
                        status = it.status?.copy(checkedIn = true, streak = result.streak, totalDays = result.totalDays),
                    )
                }
                // Pull a fresh status snapshot to confirm the optimistic update.
                loadStatus()
            } catch (e: ApiException) {
                // Checked before the status code, so this branch takes precedence over the 400
                // branch.
                if (e.isProfileIncomplete) {
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            profileIncomplete = true,
                            missingFields = e.missingFields,
                        )
                    }
                } else if (e.statusCode == 400) {
                    // 400 时重新拉取状态以同步按钮状态。
                    _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
                    loadStatus()
                } else {
                    _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
                }
            }
        }
    }

    fun dismissSuccess() {
        // Only successStreak is reset; successTotalDays keeps its value until the next successful
        // check-in overwrites it.
        _uiState.update { it.copy(successStreak = null) }
    }

    fun dismissProfileIncomplete() {
        // Only the flag is reset; missingFields keeps its last value.
        _uiState.update { it.copy(profileIncomplete = false) }
    }

    companion object {
        /**
         * Every call to create returns a new CheckInViewModel, whatever class is requested,
         * through an unchecked cast.
         */
        fun factory(repository: CheckInRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return CheckInViewModel(repository) as T
                }
            }
    }
}
