/*
 * Holds the delete-account screen's in-flight flag and current error text.
 */
package top.dalrato.app.ui.settings

data class DeleteAccountUiState(
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null
)
