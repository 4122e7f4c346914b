package top.dalrato.app.ui.settings

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so it must run in a coroutine.
 */
internal suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}

/** SnackbarHostState.showSnackbar 的命名函数形式。*/
internal suspend fun SnackbarHostState.showSnackbarMessage(message: String) {
  // Suspends until the snackbar is dismissed; its SnackbarResult is discarded.
  showSnackbar(message)
}
