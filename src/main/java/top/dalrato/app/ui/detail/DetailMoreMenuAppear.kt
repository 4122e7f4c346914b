/*
 * Sets the caller's appearance flag to true; nothing else changes.
 */
package top.dalrato.app.ui.detail

import androidx.compose.runtime.MutableState

internal suspend fun detailMoreMenuAppear(appeared: MutableState<Boolean>) {
    appeared.value = true
}
