/*
 * Shows an image through Coil, with one state flag choosing between the watermarked and the plain
 * URL for the path.
 */
package top.dalrato.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.core.net.toWatermarkedUrl

// 图片加载优先走水印地址，加载失败时回退到原图 URL。

@Composable
fun WatermarkedImage(
    path: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // Keyed on path, so a new path starts again with the watermark attempt.
    var preferWatermark by remember(path) { mutableStateOf(true) }
    // If no watermarked URL is produced, the plain URL is used even on the first attempt.
    val primary = if (preferWatermark) (toWatermarkedUrl(path) ?: resolveMediaUrl(path)) else resolveMediaUrl(path)
    // The error handler flips the flag only once; a failure on the plain URL triggers no further
    // retry.
    AsyncImage(
        model = primary,
        contentDescription = contentDescription,
        modifier = modifier,
        onError = {
            if (preferWatermark) preferWatermark = false
        },
        contentScale = contentScale,
    )
}
