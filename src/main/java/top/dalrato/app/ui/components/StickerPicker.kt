package top.dalrato.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.Sticker
import top.dalrato.app.ui.theme.KyShapes

/** 表情面板（底部弹层）：点一个表情即 [onPick]；没有表情时给出提示。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerPicker(stickers: List<Sticker>, onPick: (Sticker) -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, shape = KyShapes.sheet) {
        if (stickers.isEmpty()) {
            Text(
                "暂无表情",
                modifier = Modifier.padding(32.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(64.dp),
                modifier = Modifier.heightIn(max = 360.dp),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(stickers, key = { it.id }) { sticker ->
                    AsyncImage(
                        model = resolveMediaUrl(sticker.imageUrl),
                        contentDescription = sticker.name,
                        modifier = Modifier.aspectRatio(1f).clip(KyShapes.media).clickable { onPick(sticker) }.padding(6.dp),
                    )
                }
            }
        }
    }
}
