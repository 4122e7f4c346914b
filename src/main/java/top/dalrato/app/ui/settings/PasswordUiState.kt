package top.dalrato.app.ui.settings

/**
 * 改密码页 UI 状态:
 *  - isSubmitting: 提交中;
 *  - errorMessage:提交失败时的错误文案。
 */
data class PasswordUiState(
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null
)
