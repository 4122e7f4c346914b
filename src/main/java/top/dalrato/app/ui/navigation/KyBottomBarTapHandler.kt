/*
 * Detects taps on whatever element uses it as pointer input and answers each tap with an empty
 * callback, consuming it there.
 */
package top.dalrato.app.ui.navigation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object KyBottomBarTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
