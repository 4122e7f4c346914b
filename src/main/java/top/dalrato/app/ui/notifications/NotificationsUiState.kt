package top.dalrato.app.ui.notifications

import top.dalrato.app.data.model.NotificationItem

/**
 * 通知列表页面的 UI 状态：加载中 / 有数据 / 空态（isEmpty）/ 错误（errorMessage）。
 */
data class NotificationsUiState(
    val items: List<NotificationItem> = emptyList(),
    val unreadCount: Int = 0,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val errorMessage: String? = null,
) {
    /** 加载结束、没有任何通知且没有错误。 */
    val isEmpty: Boolean get() = !isLoading && items.isEmpty() && errorMessage == null
}
