package top.dalrato.app.ui.settings

import androidx.compose.material3.SnackbarHostState

/** SnackbarHostState.showSnackbar 的命名函数形式。*/
internal suspend fun SnackbarHostState.showSnackbarMessage(message: String) {
  // Suspends until the snackbar is dismissed; its SnackbarResult is discarded.
  showSnackbar(message)
}
