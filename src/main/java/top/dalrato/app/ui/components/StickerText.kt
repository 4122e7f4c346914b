/*
 * Renders post or comment text in which `[s:ID]` tokens become inline sticker images.
 * splitIntoSegments scans the text against the stickers map and returns alternating text and
 * sticker segments. StickerText caches that list per text/stickers pair. It falls back to a single
 * Text when no sticker segment survives; otherwise it lays the segments out in a FlowRow and sizes
 * each image with stickerSideDp.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.Sticker

/**
 * 帖文/评论里 `[s:ID]` 渲染：自己切段，纯文本段交给 Text，命中的 `[s:ID]` 换成小图。
 *
 * 边界处理：
 * - 未开启表情系统（stickers 空）/ 文本里没有 `[s:` → 走最快路径，直接 Text
 * - ID 找不到 → 原样显示文本 `[s:ID]`
 */
@Composable
fun StickerText(
    text: String,
    stickers: Map<Int, Sticker>,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    color: Color = MaterialTheme.colorScheme.onSurface,
    maxLines: Int = Int.MAX_VALUE,
) {
    // 切段放进 remember，只在 text/stickers 变化时重算。
    val segments = remember(text, stickers) { splitIntoSegments(text, stickers) }

    // This also covers text whose tokens all miss the map, so such text stays one Text and
    // maxLines limits the whole string.
    if (segments.none { it is Segment.StickerImage }) {
        Text(text = text, color = color, style = style, modifier = modifier, maxLines = maxLines)
        return
    }

    // 有贴纸段落，FlowRow 让文字和小图片自然换行
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Here maxLines applies to each text segment separately, not to the flow as a whole.
        segments.forEach { seg ->
            when (seg) {
                is Segment.Text -> Text(
                    text = seg.content, color = color, style = style,
                    maxLines = maxLines,
                )
                is Segment.StickerImage -> {
                    // The same value is used for width and height, so the image gets a square box.
                    val side = stickerSideDp(seg.sticker).dp
                    val resolved = resolveMediaUrl(seg.sticker.imageUrl)
                    if (resolved != null) {
                        AsyncImage(
                            model = resolved,
                            contentDescription = seg.sticker.name,
                            modifier = Modifier.size(side),
                        )
                    } else {
                        // An unresolvable URL shows the literal token, the same way an unknown ID
                        // does.
                        Text(text = "[s:${seg.id}]", color = color, style = style)
                    }
                }
            }
        }
    }
}

/**
 * StickerImage keeps the numeric id so the literal token can be rebuilt when the image URL cannot
 * be resolved.
 */
private sealed class Segment {
    data class Text(val content: String) : Segment()
    data class StickerImage(val id: Int, val sticker: Sticker) : Segment()
}

/**
 * Only decimal digits match, so `[s:abc]` is never a candidate and stays as text.
 */
private val STICKER_PATTERN = Regex("""\[s:(\d+)]""")

// 短边缩放到 32dp 时长边的尺寸，上限 120dp；宽高未知时取 32dp
private fun stickerSideDp(s: Sticker): Float {
    val base = 32f
    if (s.width > 0 && s.height > 0) {
        // For example, a 48×96 sticker gives scale 32/48, so the long side is 64dp. A 40×400
        // sticker would be 320dp, which is capped to 120.
        val scale = base / minOf(s.width, s.height)
        return (maxOf(s.width, s.height) * scale).coerceAtMost(120f)
    }
    return base
}

private fun splitIntoSegments(text: String, stickers: Map<Int, Sticker>): List<Segment> {
    if (stickers.isEmpty() || "[s:" !in text) return listOf(Segment.Text(text))
    val result = mutableListOf<Segment>()
    var cursor = 0
    STICKER_PATTERN.findAll(text).forEach { m ->
        val id = m.groupValues[1].toIntOrNull() ?: return@forEach
        val sticker = stickers[id] ?: return@forEach  // 找不到贴纸就保持原文
        // Skipped tokens do not move the cursor, so they end up inside the next text run. For
        // example, "a[s:1]b[s:9]c" with only sticker 1 known gives Text("a"), StickerImage(1),
        // Text("b[s:9]c").
        if (m.range.first > cursor) result += Segment.Text(text.substring(cursor, m.range.first))
        result += Segment.StickerImage(id, sticker)
        // The match range is inclusive, so +1 moves past the closing bracket.
        cursor = m.range.last + 1
    }
    // This adds whatever follows the last converted token, including any skipped tokens in it.
    if (cursor < text.length) result += Segment.Text(text.substring(cursor))
    return result.ifEmpty { listOf(Segment.Text(text)) }
}
