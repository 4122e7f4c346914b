/*
 * Turns a horizontal drag into a tab switch: deltas add up in totalX, and on drag end a total
 * beyond the dp threshold moves one tab via switchTabByDelta.
 */
package top.dalrato.app.ui.navigation

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

class TabSwipeHandler(
    private val showBottomBar: Boolean,
    private val currentRoute: String?,
    private val tabOrder: List<String>,
    private val navController: NavHostController,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With the bottom bar hidden, no drag detector starts, so swipes are ignored.
        if (!showBottomBar) return
        val thresholdPx = 80.dp.toPx()
        // Reset on start and cancel; a consumed change also zeroes it, discarding distance built
        // before movement was taken elsewhere.
        var totalX = 0f
        detectHorizontalDragGestures(
            onDragStart = { totalX = 0f },
            onDragEnd = {
                // Swiping left goes to the next tab, swiping right to the previous one.
                when {
                    totalX < -thresholdPx -> switchTabByDelta(currentRoute, tabOrder, navController, 1)
                    totalX > thresholdPx -> switchTabByDelta(currentRoute, tabOrder, navController, -1)
                }
            },
            onDragCancel = { totalX = 0f },
            onHorizontalDrag = { change, dragAmount ->
                totalX = if (change.isConsumed) 0f else totalX + dragAmount
            },
        )
    }
}
