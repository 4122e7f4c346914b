/*
 * Suspends while the list animates until item index 4 is the first visible item.
 */
package top.dalrato.app.ui.mine

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToSectionTabs(listState: LazyListState) {
    listState.animateScrollToItem(4)
}
