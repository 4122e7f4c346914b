/*
 * Holds the notification screen's settings, loading and saving flags, and error text.
 */
package top.dalrato.app.ui.settings

import top.dalrato.app.data.model.NotificationSettings

data class NotificationSettingsUiState(
    val settings: NotificationSettings? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val errorMessage: String? = null
)
