package top.dalrato.app.ui.settings

import top.dalrato.app.data.model.FollowRequestItem

/** 关注申请管理：未处理的关注申请列表。 */
data class FollowRequestsUiState(
    val items: List<FollowRequestItem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    /** 正在处理的申请 id（用于按钮忙态）。 */
    val busyRequestId: Int? = null,
    /** 一次性提示（操作成功/失败）。 */
    val message: String? = null,
)
