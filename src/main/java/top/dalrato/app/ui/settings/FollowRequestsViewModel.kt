/*
 * Loads the pending follow requests into one state flow and lets the screen accept or reject them.
 * Loading starts on construction, and retry reruns the same load. Accept and reject share one
 * path: it marks the request busy, calls the repository, removes the item and posts a one-off
 * message. The screen clears that message through consumeMessage. Only ApiException is caught.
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

class FollowRequestsViewModel(private val userRepository: UserRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(FollowRequestsUiState())
    val uiState: StateFlow<FollowRequestsUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun retry() = load()

    fun load() {
        // Clears any earlier error so that a retry shows loading rather than the old failure.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val items = userRepository.followRequests()
                _uiState.update { it.copy(items = items, isLoading = false) }
            } catch (e: ApiException) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = e.message)
                }
            }
        }
    }

    /** 通过关注申请（接受）。 */
    fun accept(requestId: Int) = handle(requestId, accept = true)

    /** 拒绝关注申请。 */
    fun reject(requestId: Int) = handle(requestId, accept = false)

    private fun handle(requestId: Int, accept: Boolean) {
        // Only one request is handled at a time. While busyRequestId is set, further accept or
        // reject calls are dropped, not queued.
        if (_uiState.value.busyRequestId != null) return
        _uiState.update { it.copy(busyRequestId = requestId) }
        viewModelScope.launch {
            try {
                if (accept) userRepository.acceptFollowRequest(requestId)
                else userRepository.rejectFollowRequest(requestId)
                // On success the item is removed locally, so the list is not fetched again.
                _uiState.update {
                    it.copy(
                        items = it.items.filterNot { item -> item.id == requestId },
                        busyRequestId = null,
                        message = if (accept) "已通过该关注申请" else "已拒绝该关注申请",
                    )
                }
            } catch (e: ApiException) {
                // On failure the item stays in the list, and the exception message becomes the
                // one-off prompt.
                _uiState.update { it.copy(busyRequestId = null, message = e.message) }
            }
        }
    }

    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    companion object {
        /**
         * Returns a FollowRequestsViewModel whatever modelClass is asked for, hence the unchecked
         * cast.
         */
        fun factory(userRepository: UserRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    FollowRequestsViewModel(userRepository) as T
            }
    }
}
