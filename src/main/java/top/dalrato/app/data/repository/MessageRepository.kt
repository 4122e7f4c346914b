/*
 * Wraps each MessageApi call in apiCall and exposes the unread total as a StateFlow. Only
 * conversations() uses the disk cache: a successful fetch overwrites the cached list, and a
 * recoverable failure reads it back, so the list can still show while offline. The unread count
 * changes only when refreshUnreadCount() runs. Other methods, markRead included, leave it as it
 * is, so callers must refresh it after reading or sending.
 */
package top.dalrato.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import top.dalrato.app.core.cache.DiskCache
import top.dalrato.app.core.cache.isOfflineRecoverable
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.MessageApi
import top.dalrato.app.data.model.Conversation
import top.dalrato.app.data.model.MessageHistoryResponse
import top.dalrato.app.data.model.SendMessageRequest
import top.dalrato.app.data.model.SendMessageResponse

/**
 * 私信仓储：会话列表（离线时回退到磁盘缓存）、聊天记录、发送 / 撤回与未读数。
 */
class MessageRepository(
    private val messageApi: MessageApi,
    private val json: Json,
    private val diskCache: DiskCache,
) {
    /**
     * Starts at 0 until the first successful refresh, and only this class writes it.
     */
    private val _unreadCount = MutableStateFlow(0)

    /** 私信未读总数（消息 tab 角标）。 */
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    /**
     * 会话列表，成功时写入磁盘缓存；网络异常 / 5xx 时返回缓存，无缓存则照常抛出。
     */
    suspend fun conversations(): List<Conversation> {
        // The same serializer is used for write and read, so the cached JSON round-trips to a
        // List<Conversation>.
        val serializer = ListSerializer(Conversation.serializer())
        return try {
            val items = apiCall(json) { messageApi.conversations() }.conversations
            diskCache.write(KEY_CONVERSATIONS, serializer, items)
            items
        } catch (e: ApiException) {
            if (!e.isOfflineRecoverable) throw e
            // If read returns null, or an entry with null data, the original ApiException is
            // rethrown, so callers still see the network failure.
            diskCache.read(KEY_CONVERSATIONS, serializer)?.data ?: throw e
        }
    }

    /** beforeId 为空时取最新一页，否则取 id 小于 beforeId 的更早一页。 */
    suspend fun history(conversationId: Int, beforeId: Int? = null): MessageHistoryResponse =
        apiCall(json) { messageApi.history(conversationId, beforeId) }

    suspend fun markRead(conversationId: Int) {
        apiCall(json) { messageApi.markRead(conversationId) }
    }

    suspend fun refreshUnreadCount() {
        // A failed call throws before the assignment, so the previous count stays.
        _unreadCount.value = apiCall(json) { messageApi.unreadCount() }.count
    }

    /** 首条消息会创建会话，返回的 conversationId 即新会话。 */
    suspend fun send(toUserId: Int, content: String): SendMessageResponse =
        apiCall(json) { messageApi.send(SendMessageRequest(toUserId = toUserId, content = content)) }

    suspend fun recall(conversationId: Int, messageId: Int) {
        apiCall(json) { messageApi.recall(conversationId, messageId) }
    }

    private companion object {
        const val KEY_CONVERSATIONS = "message_conversations"
    }
}
