/*
 * Loads one user's followers or following list page by page and exposes it as ConnectionsUiState.
 * load and retry start again at page 1, and loadMore asks for the page after the last successful
 * one. Both go through fetch, which replaces the list for page 1 and appends for any later page.
 */
package top.dalrato.app.ui.profile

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

/**
 * 关注 / 粉丝列表（[type] 为 "followers" 或 "following"），分页加载 [userId] 的关系列表。
 */
class ConnectionsViewModel(
    type: String,
    private val userId: Int,
    private val userRepository: UserRepository,
) : ViewModel() {
    /**
     * The type lives in state, and fetch reads it from there for every request.
     */
    private val _uiState = MutableStateFlow(ConnectionsUiState(type = type))
    val uiState: StateFlow<ConnectionsUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun retry() = load()

    fun load() {
        // Clears any previous error and marks the initial load. The list is not cleared, so old
        // users stay on screen until page 1 replaces them.
        _uiState.update { it.copy(isInitialLoading = true, errorMessage = null) }
        fetch(page = 1)
    }

    fun loadMore() {
        val state = _uiState.value
        // Does nothing while page 1 is loading, while another page is loading, or after the last
        // page.
        if (state.isInitialLoading || state.isLoadingMore || !state.hasMore) return
        _uiState.update { it.copy(isLoadingMore = true) }
        fetch(page = state.page + 1)
    }

    private fun fetch(page: Int) {
        viewModelScope.launch {
            try {
                val response = userRepository.connections(userId, _uiState.value.type, page)
                // Example: after page 2 succeeds, state.page becomes 2 and the next loadMore
                // requests page 3.
                _uiState.update {
                    it.copy(
                        users = if (page == 1) response.users else it.users + response.users,
                        page = page,
                        hasMore = response.hasMore,
                        isInitialLoading = false,
                        isLoadingMore = false,
                    )
                }
            } catch (e: ApiException) {
                // The page number only moves on success, so loadMore asks for the same page again.
                _uiState.update { it.copy(isInitialLoading = false, isLoadingMore = false, errorMessage = e.message) }
            }
        }
    }

    companion object {
        /**
         * The factory always builds a ConnectionsViewModel for the given type and user, whatever
         * class is asked for.
         */
        fun factory(type: String, userId: Int, userRepository: UserRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ConnectionsViewModel(type, userId, userRepository) as T
            }
    }
}
