/*
 * Holds the notification list in one StateFlow that the screen observes. Paging runs through load:
 * a reset starts again from page 1, and otherwise the next page is appended. refresh and loadMore
 * are guards around load. The unread count is not counted here but copied from the repository's
 * flow for the view model's lifetime.
 */
package top.dalrato.app.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.NotificationRepository

/** 通知列表：分页加载、单条 / 全部已读，未读数跟随仓库。 */
class NotificationsViewModel(
    private val repository: NotificationRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(NotificationsUiState())
    val uiState: StateFlow<NotificationsUiState> = _uiState.asStateFlow()

    /**
     * Next page to request; it starts at 1 and every reset sets it back to 1.
     */
    private var nextPage = 1

    init {
        // 未读数以仓库为准：loadPage / markRead / markAllRead 都会更新它。
        viewModelScope.launch {
            repository.unreadCount.collect { count -> _uiState.update { it.copy(unreadCount = count) } }
        }
        load(reset = true)
    }

    private fun load(reset: Boolean) {
        if (reset) {
            nextPage = 1
            // A first load over an empty list shows the full loading state. A reload over existing
            // items shows the refresh indicator instead, so the list stays visible.
            _uiState.update { it.copy(isLoading = it.items.isEmpty(), isRefreshing = it.items.isNotEmpty(), errorMessage = null) }
        } else {
            _uiState.update { it.copy(isLoadingMore = true) }
        }
        viewModelScope.launch {
            try {
                val page = repository.loadPage(nextPage)
                // 只有成功后才前进页码，失败的页下次重新请求。
                nextPage += 1
                val items = page.items.orEmpty()
                _uiState.update { state ->
                    state.copy(
                        // 追加时按 id 去重：翻页期间有新通知会把旧条目挤到下一页。
                        items = if (reset) items else (state.items + items).distinctBy { it.id },
                        hasMore = page.hasMore,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        errorMessage = null,
                    )
                }
            } catch (e: ApiException) {
                _uiState.update {
                    it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false, errorMessage = e.message)
                }
            }
        }
    }

    fun refresh() {
        // Ignores a second pull while a refresh is running. An initial load in progress
        // (isLoading) does not block it.
        if (_uiState.value.isRefreshing) return
        load(reset = true)
    }

    fun loadMore() {
        val state = _uiState.value
        // Allows one fetch at a time and none after the last page. For example, a call while
        // refreshing or with hasMore false does nothing.
        if (state.isLoading || state.isRefreshing || state.isLoadingMore || !state.hasMore) return
        load(reset = false)
    }

    fun markRead(id: Int) {
        // 已读的条目不再请求。
        if (_uiState.value.items.firstOrNull { it.id == id }?.isRead != false) return
        viewModelScope.launch {
            // runCatching swallows a failed call: the item stays unread and no error message is
            // set.
            runCatching { repository.markRead(id) }.onSuccess {
                _uiState.update { state ->
                    state.copy(items = state.items.map { if (it.id == id) it.copy(isRead = true) else it })
                }
            }
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            try {
                // The repository gets the current items and returns the list to show, which
                // replaces the items in state as a whole.
                val items = repository.markAllRead(_uiState.value.items)
                _uiState.update { it.copy(items = items) }
            } catch (e: ApiException) {
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a NotificationsViewModel over the given
         * repository.
         */
        fun factory(repository: NotificationRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NotificationsViewModel(repository) as T
            }
    }
}
