package top.dalrato.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.MarkAllReadRequest
import top.dalrato.app.data.api.MarkReadRequest
import top.dalrato.app.data.api.NotificationApi
import top.dalrato.app.data.model.NotificationItem
import top.dalrato.app.data.model.NotificationPage

class NotificationRepository(
    private val notificationApi: NotificationApi,
    private val json: Json
) {
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    suspend fun loadPage(page: Int, pageSize: Int = DEFAULT_PAGE_SIZE): NotificationPage {
        val result = apiCall(json) { notificationApi.list(page, pageSize) }
        _unreadCount.value = result.unreadCount
        return result
    }

    suspend fun refreshUnreadCount() {
        val result = apiCall(json) { notificationApi.unreadCount() }
        _unreadCount.value = result.count
    }

    fun clearUnreadCount() {
        _unreadCount.value = 0
    }

    suspend fun markAllRead(items: List<NotificationItem>): List<NotificationItem> {
        apiCall(json) { notificationApi.markAllRead(MarkAllReadRequest()) }
        _unreadCount.value = 0
        return items.map { it.copy(isRead = true) }
    }

    suspend fun markRead(id: Int): Int {
        val result = apiCall(json) {
            notificationApi.markRead(MarkReadRequest(ids = listOf(id)))
        }
        val updated = result.count.coerceAtLeast(0)
        if (updated > 0) {
            _unreadCount.value = (_unreadCount.value - updated).coerceAtLeast(0)
        }
        return updated
    }

    private companion object {
        const val DEFAULT_PAGE_SIZE = 20
    }
}
