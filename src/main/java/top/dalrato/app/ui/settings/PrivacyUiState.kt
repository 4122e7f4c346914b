/*
 * Snapshot of the privacy screen; isLoading starts true because loading begins at creation.
 */
package top.dalrato.app.ui.settings

import top.dalrato.app.data.model.ProfileDetail

data class PrivacyUiState(
    val profile: ProfileDetail? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
)
