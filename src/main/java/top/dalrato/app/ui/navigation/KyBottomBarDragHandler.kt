/*
 * Detects drag gestures on whatever element uses it as pointer input and answers each drag with an
 * empty callback, consuming it there.
 */
package top.dalrato.app.ui.navigation

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object KyBottomBarDragHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(onDrag = { _, _ -> })
    }
}
