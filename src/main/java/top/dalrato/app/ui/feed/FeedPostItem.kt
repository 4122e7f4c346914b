/*
 * Renders one post as a tappable glass card in the feed: an author row with badges, an optional
 * "To" line, sticker-aware body text, up to three square thumbnails, and a row of like, comment
 * and view counts. FeedPostItem only reads the passed Post and turns taps into the callbacks it is
 * given; it keeps no state of its own. The card tap, author tap, image tap and like tap are wired
 * to separate callbacks, so the parent decides navigation and the like request. FeedBadge draws
 * each small colored label on the right of the author row.
 */
package top.dalrato.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.core.util.formatRelativeTime
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.Sticker
import top.dalrato.app.ui.components.FluentAvatar
import top.dalrato.app.ui.components.IconCountRow
import top.dalrato.app.ui.components.StickerText
import top.dalrato.app.ui.components.WatermarkedImage
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.categoryStyle
import top.dalrato.app.ui.theme.essenceBadgeColors
import top.dalrato.app.ui.theme.glass
import top.dalrato.app.ui.theme.pinnedBadgeColors

/**
 * 信息流帖子卡片：作者行 > 正文 > 图片（最多 3 张）> 点赞 / 评论 / 浏览。
 * 匿名帖不显示头像，作者行也不可点。
 */
@Composable
fun FeedPostItem(
    post: Post,
    stickers: Map<Int, Sticker>,
    isLoggedIn: Boolean,
    isOwner: Boolean,
    onLike: (Int) -> Unit,
    onClick: () -> Unit,
    onAuthorClick: () -> Unit,
    onImageClick: (List<String>, Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(KyShapes.card)
            .glass(KyShapes.card)
            .kyClickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 作者行
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Anonymous posts get a bare Modifier, so the author block has no click handler. The
            // weight(1f) lets the name column take all space the badges leave free, which pushes
            // the badges to the right edge.
            val authorModifier = if (post.isAnonymous) Modifier else Modifier.kyClickable(onClick = onAuthorClick)
            Row(modifier = authorModifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                if (!post.isAnonymous) {
                    // The avatar and its 8dp gap are left out for anonymous posts, so the text
                    // column then starts at the card's inner edge.
                    FluentAvatar(avatarUrl = post.authorAvatar, size = 36)
                    Spacer(Modifier.width(8.dp))
                }
                Column {
                    // The nickname is ignored for anonymous posts. Otherwise a null nickname falls
                    // back to the generic label.
                    Text(
                        if (post.isAnonymous) "匿名同学" else post.authorNickname ?: "同学",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                    // listOfNotNull drops null parts and the filter drops blank ones, so no empty
                    // segment or doubled separator appears. For example, time "t", a null grade
                    // and a blank region give just "t"; time "t", grade "g" and region "r" give "t
                    // · g · r".
                    Text(
                        listOfNotNull(formatRelativeTime(post.createdAt), post.authorGrade, post.ipRegion)
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Badges appear in a fixed order: own post, pinned, essence, then category. Each one
            // is independent, so a post can show all four.
            if (isOwner) FeedBadge("我的", MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.primary)
            if (post.isPinned) FeedBadge("置顶", pinnedBadgeColors())
            if (post.isEssence) FeedBadge("精华", essenceBadgeColors())
            if (post.category.isNotBlank()) {
                // The category name is both the badge text and the key for its colors, so each
                // category keeps the same look across cards.
                val style = categoryStyle(post.category)
                FeedBadge(post.category, style.container to style.content)
            }
        }

        // The line shows only for a non-blank target name, and the grade is appended in full-width
        // brackets only when it is non-blank. For example, target "A" with grade "B" gives
        // "To：A（B）", and with a blank grade just "To：A".
        post.targetName?.takeIf { it.isNotBlank() }?.let { target ->
            Text(
                "To：$target" + (post.targetGrade?.takeIf { it.isNotBlank() }?.let { "（$it）" } ?: ""),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // The body is cut at six lines in the feed; the whole text is for the post's own page,
        // reached through onClick.
        StickerText(
            text = post.content,
            stickers = stickers,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 6,
        )

        // 缩略图优先用预览图；点开查看器时给原图。
        if (post.images.isNotEmpty()) {
            // The viewer list is built from every image, not only the first three. Paths that
            // resolveMediaUrl maps to null are dropped.
            val full = post.images.mapNotNull { resolveMediaUrl(it) }
            // Every thumbnail and every filler Spacer has weight 1, so there are always three
            // equal columns. With one image, the thumbnail takes one third of the row and two
            // Spacers fill the rest.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The preview at the same index is used when it exists. Otherwise the original
                // path is shown, so a shorter preview list still lines up by index.
                post.images.take(3).forEachIndexed { index, image ->
                    WatermarkedImage(
                        path = post.imagePreviews.getOrNull(index) ?: image,
                        contentDescription = "图片${index + 1}",
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(KyShapes.media)
                            .kyClickable { onImageClick(full, index) },
                    )
                }
                // 不足 3 张时占位，保持缩略图大小一致。
                repeat(3 - post.images.size.coerceAtMost(3)) { Spacer(Modifier.weight(1f)) }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // The icon and the active flag both follow isLiked, so the filled heart and the active
            // color always change together.
            IconCountRow(
                icon = if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                count = post.likes,
                active = post.isLiked,
                contentDescription = "点赞",
                activeColor = Color(0xFFE11D48),
                // 未登录时点赞不可点。
                onClick = if (isLoggedIn) ({ onLike(post.id) }) else null,
            )
            // The comment and view rows get no click handler and are never active; they only show
            // counts.
            IconCountRow(icon = Icons.Outlined.ChatBubbleOutline, count = post.comments, active = false, contentDescription = "评论")
            IconCountRow(icon = Icons.Outlined.Visibility, count = post.views, active = false, contentDescription = "浏览")
        }
    }
}

/**
 * Draws a small rounded label with colors.first as the background and colors.second as the text.
 * The first padding sits outside the clip and background, so it is a gap between badges; the last
 * padding sits inside the chip around the text.
 */
@Composable
private fun FeedBadge(text: String, colors: Pair<Color, Color>) {
    Text(
        text,
        modifier = Modifier
            .padding(start = 4.dp)
            .clip(KyShapes.chip)
            .background(colors.first)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = colors.second,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
