/*
 * Loads blocked users from ModerationRepository when created and publishes them through a
 * read-only StateFlow. Callers use retry to reload, unblock to remove one entry, and
 * consumeMessage once a message is shown. Only ApiException is caught: on load it sets
 * errorMessage, on unblock it sets message.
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
import top.dalrato.app.data.repository.ModerationRepository

class BlockedUsersViewModel(
    private val moderationRepository: ModerationRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(BlockedUsersUiState())
    val uiState: StateFlow<BlockedUsersUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Clears any earlier error before the request, so a retry does not keep showing the old
        // error while loading.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val all = moderationRepository.blockedUsers()
                _uiState.update { it.copy(isLoading = false, items = all) }
            } catch (exception: ApiException) {
                _uiState.update { it.copy(isLoading = false, errorMessage = exception.message) }
            }
        }
    }

    fun retry() = load()

    fun unblock(blockedId: Int) {
        // Only one unblock runs at a time; a second tap while one is in flight is dropped, not
        // queued.
        if (_uiState.value.busyBlockedId != null) return
        _uiState.update { it.copy(busyBlockedId = blockedId) }
        viewModelScope.launch {
            try {
                moderationRepository.unblock(blockedId)
                // Removes every item with that blockedId locally instead of reloading the whole
                // list.
                _uiState.update { state ->
                    state.copy(
                        busyBlockedId = null,
                        items = state.items.filter { it.blockedId != blockedId },
                        message = "已取消拉黑"
                    )
                }
            } catch (exception: ApiException) {
                // Errors go to message, leaving items and errorMessage untouched.
                _uiState.update { it.copy(busyBlockedId = null, message = exception.message) }
            }
        }
    }

    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    companion object {
        /**
         * Ignores modelClass and always builds BlockedUsersViewModel, so the unchecked cast holds
         * only when that class is requested.
         */
        fun factory(moderationRepository: ModerationRepository) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                BlockedUsersViewModel(moderationRepository) as T
        }
    }
}
