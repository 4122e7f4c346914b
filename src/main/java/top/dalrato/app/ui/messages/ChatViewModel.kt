/*
 * Drives one private chat screen by keeping a single ChatUiState in a StateFlow that loading,
 * paging, sending, recalling and sticker loading all change through atomic update calls. Between
 * start() and stop(), two coroutines each call refreshLatest: one when a notification event names
 * the current conversation, and one on a fixed timer. refreshLatest merges only messages newer
 * than the highest id already shown, and a flag keeps at most one such fetch in flight. A first
 * send with no conversation takes its id from the send response and then loads history through
 * loadInitial.
 */
package top.dalrato.app.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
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
import top.dalrato.app.data.model.Conversation
import top.dalrato.app.data.model.PrivateMessage
import top.dalrato.app.data.repository.MessageRepository
import top.dalrato.app.data.repository.StickerRepository

/**
 * 私信详情 ViewModel，通过 SSE 长连接 + 3 秒轮询拉取新消息。
 *
 * [initialConversationId] > 0 直接加载已有会话；为 0 表示尚无会话，
 * 此时以 [initialOtherUserId] 发送首条消息，返回的 conversationId 写入状态后重新加载历史。
 */
class ChatViewModel(
    initialConversationId: Int,
    private val initialOtherUserId: Int,
    initialNickname: String?,
    private val repository: MessageRepository,
    private val stickerRepository: StickerRepository,
) : ViewModel() {

    /**
     * isLoading starts true only when there is a conversation to load, so a brand-new chat opens
     * straight into an empty, usable screen.
     */
    private val _uiState = MutableStateFlow(
        ChatUiState(
            conversationId = initialConversationId,
            otherUserId = initialOtherUserId,
            otherNickname = initialNickname,
            isLoading = initialConversationId > 0,
        )
    )
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * A non-null realtimeJob is what start and stop check to tell whether the screen is currently
     * started.
     */
    private var realtimeJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Set before the coroutine is launched and cleared in its finally block, so ticks and events
     * that arrive while a fetch is running are dropped rather than queued.
     */
    @Volatile
    private var isRefreshingRealtime = false

    init {
        if (initialConversationId > 0) {
            loadInitial()
        }
        // Stickers are requested whether or not a conversation exists yet.
        loadStickers()

    }

    fun start() {
        // Guards against a second acquire, so each acquire is matched by the single release in
        // stop.
        if (realtimeJob != null) return

        ServiceLocator.notificationSse.acquire()

        realtimeJob = viewModelScope.launch {
            ServiceLocator.notificationSse.events.collect { event ->
                if (event.conversationId == _uiState.value.conversationId) {
                    refreshLatest()
                }
            }
        }

        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                // Before the first message creates a conversation, the id is 0 and the tick does
                // nothing.
                if (_uiState.value.conversationId > 0) {
                    refreshLatest()
                }
            }
        }
    }

    fun stop() {
        if (realtimeJob == null) return

        realtimeJob?.cancel()
        realtimeJob = null
        pollJob?.cancel()
        pollJob = null
        ServiceLocator.notificationSse.release()
    }

    /**
     * Calling stop here releases the shared notification stream even if the screen never called
     * stop itself.
     */
    override fun onCleared() {
        stop()
        super.onCleared()
    }

    private fun refreshLatest() {
        val conversationId = _uiState.value.conversationId
        if (conversationId <= 0 || isRefreshingRealtime) return
        isRefreshingRealtime = true
        viewModelScope.launch {
            try {
                val result = repository.history(conversationId)
                var shouldMarkRead = false
                // The merge runs inside update and ignores results if the conversation changed
                // while the request was running. For example, shown ids 5 and 7 with fetched ids
                // 3, 7, 8 and 9 keep 8 and 9 as new, giving 5, 7, 8, 9. An older id such as 3 is
                // never inserted here; older pages come from loadMore.
                _uiState.update { state ->
                    if (state.conversationId != conversationId) return@update state
                    val maxId = state.messages.maxOfOrNull { it.id } ?: 0
                    val newMessages = result.messages.filter { it.id > maxId }
                    // Marking as read happens only when something new actually arrived, which
                    // avoids a markRead call on every three-second tick.
                    if (newMessages.isNotEmpty()) shouldMarkRead = true
                    state.copy(
                        messages = (state.messages + newMessages).distinctBy { it.id }.sortedBy { it.id },
                        hasMore = state.hasMore || result.hasMore,
                    )
                }
                if (shouldMarkRead) {
                    runCatching { repository.markRead(conversationId) }
                    runCatching { repository.refreshUnreadCount() }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope still stops the coroutine instead of
                // being swallowed by the catch below.
                throw e
            } catch (e: Exception) {
                // 刷新失败时静默忽略，等待下一次刷新。
            } finally {
                isRefreshingRealtime = false
            }
        }
    }

    /** 预加载表情包，失败不影响聊天。 */
    private fun loadStickers() {
        viewModelScope.launch {
            runCatching { stickerRepository.stickers() }.onSuccess { packs ->
                _uiState.update { it.copy(stickers = packs) }
            }
            // 失败时保持原状态，聊天照常可用。
        }
    }

    private fun loadInitial() {
        val id = _uiState.value.conversationId
        if (id <= 0) return
        viewModelScope.launch {
            try {
                val result = repository.history(id)
                // Applied first so that ids and names from the server replace the values passed in
                // before the messages appear.
                applyConversation(result.conversation)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        messages = result.messages,
                        hasMore = result.hasMore,
                        errorMessage = null,
                    )
                }
                runCatching { repository.markRead(id) }
            } catch (e: ApiException) {
                // Only ApiException is caught; the error stays in errorMessage until retry or send
                // clears it.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
            }
        }
    }

    fun retry() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        loadInitial()
    }

    /** 拉取更早的一页，插入到列表头部（上拉加载更多）。 */
    fun loadMore() {
        val state = _uiState.value
        if (state.isLoading || state.isLoadingMore || !state.hasMore) return
        // Paging assumes messages are sorted by ascending id, so the first element is the oldest.
        // An empty list means there is no cursor, and the method returns without loading.
        val oldestId = state.messages.firstOrNull()?.id ?: return
        _uiState.update { it.copy(isLoadingMore = true) }
        viewModelScope.launch {
            try {
                // For example, if the oldest shown id is 40, the request asks for messages before
                // 40 and puts the returned page ahead of the current list.
                val result = repository.history(state.conversationId, beforeId = oldestId)
                _uiState.update {
                    it.copy(
                        isLoadingMore = false,
                        messages = result.messages + it.messages,
                        hasMore = result.hasMore,
                    )
                }
            } catch (e: ApiException) {
                // Paging failures go to transientMessage and leave the current list intact, unlike
                // loadInitial, which sets errorMessage.
                _uiState.update { it.copy(isLoadingMore = false, transientMessage = e.message) }
            }
        }
    }

    /** 发送文本；首条消息无会话时使用返回的 conversationId 作为当前会话。 */
    fun send(content: String) {
        val text = content.trim()
        val state = _uiState.value
        if (text.isEmpty() || state.isSending || !state.canReply) return
        // Without a conversation or a known recipient, there is nowhere to send the message.
        if (state.conversationId <= 0 && state.otherUserId <= 0) return
        _uiState.update { it.copy(isSending = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Uses the state snapshot taken before isSending was set, so the recipient comes
                // from the state as it was when the call was made.
                val response = repository.send(state.otherUserId, text)
                val sent = response.message
                _uiState.update {
                    it.copy(
                        isSending = false,
                        conversationId = if (it.conversationId > 0) it.conversationId else response.conversationId,
                        messages = if (sent != null) it.messages + sent else it.messages,
                    )
                }
                // 首条消息创建了新会话，重新加载历史。
                if (state.conversationId <= 0) loadInitial()
            } catch (e: ApiException) {
                // isSending is reset on failure so the user can send again.
                _uiState.update { it.copy(isSending = false, errorMessage = e.message) }
            }
        }
    }

    /** 撤回一条已发送的消息。 */
    fun recall(message: PrivateMessage) {
        val id = _uiState.value.conversationId
        if (id <= 0) return
        viewModelScope.launch {
            try {
                repository.recall(id, message.id)
                _uiState.update { state ->
                    state.copy(messages = state.messages.map {
                        // The message stays in the list with fixed placeholder text and no image,
                        // so ids and order do not change.
                        if (it.id == message.id) it.copy(content = "消息已撤回", imageUrl = null, isDeleted = true) else it
                    })
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(transientMessage = e.message) }
            }
        }
    }

    /**
     * Only transientMessage is cleared. errorMessage stays until retry() or a new send.
     */
    fun consumeMessage() = _uiState.update { it.copy(transientMessage = null) }

    private fun applyConversation(conversation: Conversation?) {
        if (conversation == null) return
        // Fields missing from the server's other-user data keep their current values instead of
        // becoming null.
        _uiState.update {
            it.copy(
                conversationId = conversation.id,
                conversationType = conversation.type,
                otherUserId = conversation.otherUser?.id ?: it.otherUserId,
                otherNickname = conversation.otherUser?.nickname ?: it.otherNickname,
                otherAvatar = conversation.otherUser?.avatar ?: it.otherAvatar,
            )
        }
    }

    companion object {
        /**
         * Interval between polling refreshes, in milliseconds.
         */
        private const val POLL_INTERVAL_MS = 3_000L

        fun factory(
            conversationId: Int,
            otherUserId: Int,
            nickname: String?,
            repository: MessageRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Returns a ChatViewModel whatever modelClass is requested, which is why the
                // unchecked cast is suppressed. The sticker repository comes from ServiceLocator
                // rather than from the factory's parameters.
                return ChatViewModel(
                    initialConversationId = conversationId,
                    initialOtherUserId = otherUserId,
                    initialNickname = nickname,
                    repository = repository,
                    stickerRepository = ServiceLocator.stickerRepository,
                ) as T
            }
        }
    }
}
