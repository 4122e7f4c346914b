/*
 * Extends the shown media count by 60, capped at the list size, when an emitted index comes within
 * 8 of it.
 */
package top.dalrato.app.ui.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** 接近已显示末尾时再多显示一页媒体. */
internal class ShownCountCollector(
    private val shownCount: MutableState<Int>,
    private val allMedia: MutableState<List<MediaItem>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: with 60 shown, index 52 passes this check.
        if (value >= shownCount.value - 8 && shownCount.value < allMedia.value.size) {
            shownCount.value = (shownCount.value + 60).coerceAtMost(allMedia.value.size)
        }
    }
}
