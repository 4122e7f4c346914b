package top.dalrato.app.ui.media

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ItemContent(
    private val items: List<Any?>,
    private val selected: SnapshotStateList<Uri>,
    private val isMultiImage: Boolean,
    private val maxImages: Int,
    private val context: Context,
    private val onSelected: (List<Uri>) -> Unit,
    private val onDismiss: () -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // If the caller has not settled whether scope changed, compare it here: 0x4 means changed,
        // 0x2 means same.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skips the body when scope and index are both known unchanged, unless bit 0x1 forces it
        // to run.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // This throws unless every entry in items is a MediaItem.
            val item = items[index] as MediaItem
            val dirty1 = dirty and 0xe
            composer.startReplaceGroup(-209041391)
            sourceInformation(composer, "CN(item)*355@14026L1075,351@13812L1315:MediaPickerSheet.kt#r3uq2j")
            val selectedIndex = selected.indexOf(item.uri)
            // The one-based badge number, so selected index 0 shows as 1; it is null when the item
            // is not selected.
            val order = if (selectedIndex >= 0) selectedIndex + 1 else null
            sourceInformationMarkerStart(composer, 824549283, "CC(remember):MediaPickerSheet.kt#9igjgp")
            // The click block captures these values, so any change rebuilds it; otherwise the
            // remembered block is reused.
            val invalid = composer.changed(isMultiImage) or composer.changed(selectedIndex) or
                composer.changed(maxImages) or composer.changedInstance(item) or
                composer.changedInstance(context) or composer.changed(onSelected) or
                composer.changed(onDismiss)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                val newClick: () -> Unit = {
                    if (isMultiImage) {
                        if (selectedIndex >= 0) {
                            // Removing an entry shifts the order numbers of later selections down
                            // by one.
                            selected.removeAt(selectedIndex)
                        } else if (selected.size < maxImages) {
                            selected.add(item.uri)
                        } else {
                            // At maxImages, a toast replaces the add and selected stays unchanged.
                            Toast.makeText(context, "最多选择 $maxImages 张图片", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Single mode hands back just this uri and closes, leaving selected
                        // untouched.
                        onSelected(listOf(item.uri))
                        onDismiss()
                    }
                }
                onClick = newClick
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            MediaCell(item, selectedIndex >= 0, order, onClick as () -> Unit, composer, dirty1 shr 3 and 0xe)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
