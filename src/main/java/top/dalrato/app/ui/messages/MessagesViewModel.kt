/*
 * Holds the state of the private conversation list and keeps it current. Construction starts the
 * first load and a sticker fetch. start() subscribes to the shared SSE event stream and also polls
 * every 10 seconds; both paths go through refresh(). stop() cancels both jobs and releases the
 * subscription, and onCleared() calls stop(), so each acquire is paired with one release.
 */
package top.dalrato.app.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.MessageRepository
import top.dalrato.app.data.repository.StickerRepository

/** 私聊会话列表。 */
class MessagesViewModel(
    private val repository: MessageRepository,
    private val stickerRepository: StickerRepository,
) : ViewModel() {

    companion object {
        private const val POLL_INTERVAL_MS = 10_000L

        /**
         * The factory ignores modelClass and builds a MessagesViewModel in every case, taking the
         * sticker repository from ServiceLocator.
         */
        fun factory(repository: MessageRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MessagesViewModel(repository, ServiceLocator.stickerRepository) as T
            }
    }

    private val _uiState = MutableStateFlow(MessagesUiState())
    val uiState: StateFlow<MessagesUiState> = _uiState.asStateFlow()

    private var realtimeJob: Job? = null
    private var pollJob: Job? = null

    init {
        load(isRefresh = false)
        loadStickers()
    }

    fun refresh() {
        // load() sets isRefreshing synchronously before launching, so an SSE event and a poll that
        // arrive together trigger only one request.
        if (_uiState.value.isRefreshing) return
        load(isRefresh = true)
    }

    /** 进入会话列表页时调用：SSE 推事件立即刷新 + 每 10 秒兜底轮询。 */
    fun start() {
        // realtimeJob doubles as the started flag, so calling start() twice does not acquire the
        // SSE subscription twice.
        if (realtimeJob != null) return
        // 订阅 SSE（与 stop 中的 release 配对）
        ServiceLocator.notificationSse.acquire()
        realtimeJob = viewModelScope.launch {
            ServiceLocator.notificationSse.events.collect { runCatching { refresh() } }
        }
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay runs before each refresh, so the first poll fires 10 seconds after
                // start() rather than immediately.
                delay(POLL_INTERVAL_MS)
                runCatching { refresh() }
            }
        }
    }

    /** 离开列表页：撤订 SSE + 停轮询。 */
    fun stop() {
        // Calling stop() before start() returns without release(), which keeps acquire and release
        // balanced.
        if (realtimeJob == null) return
        realtimeJob?.cancel()
        realtimeJob = null
        pollJob?.cancel()
        pollJob = null
        ServiceLocator.notificationSse.release()
    }

    override fun onCleared() {
        stop()
        super.onCleared()
    }

    /**
     * retry() bypasses the isRefreshing guard that refresh() applies.
     */
    fun retry() = load(isRefresh = false)

    private fun loadStickers() {
        viewModelScope.launch {
            // If the sticker fetch fails, the error is dropped and stickers keeps its default
            // value.
            runCatching { stickerRepository.stickers() }.onSuccess { list ->
                _uiState.update { it.copy(stickers = list) }
            }
        }
    }

    private fun load(isRefresh: Boolean) {
        _uiState.update {
            // Example: on a first load with no items, isLoading is true. On a retry with 5 items
            // already shown, isLoading is false and the list stays visible.
            it.copy(isLoading = !isRefresh && it.items.isEmpty(), isRefreshing = isRefresh, errorMessage = null)
        }
        viewModelScope.launch {
            try {
                val items = repository.conversations()
                _uiState.update {
                    it.copy(isLoading = false, isRefreshing = false, items = items, errorMessage = null)
                }
                // 顺带刷新未读数，失败不影响列表
                runCatching { repository.refreshUnreadCount() }
            } catch (e: ApiException) {
                // Only errorMessage and the flags change, so a failed refresh leaves the previous
                // items in place.
                _uiState.update { it.copy(isLoading = false, isRefreshing = false, errorMessage = e.message) }
            }
        }
    }
}
