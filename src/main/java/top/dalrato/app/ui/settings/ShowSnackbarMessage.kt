/*
 * Shows the message in a snackbar and suspends until showSnackbar returns.
 */
package top.dalrato.app.ui.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
