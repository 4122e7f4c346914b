/*
 * Renders one post as a clickable card with these parts: an optional author row, up to six lines
 * of text that may include stickers, a 16:9 cover picture when the post has any image, and like,
 * comment and view counts. The whole card calls onClick. The author row (only when a handler is
 * given) and the comment count have their own handlers. isUserPost hides the author row entirely,
 * along with the spacing below it. Anonymous posts hide the real avatar and name, whatever the
 * post model holds.
 */
package top.dalrato.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.core.util.formatRelativeTime
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.Sticker
import top.dalrato.app.ui.components.FluentAvatar
import top.dalrato.app.ui.components.IconCountRow
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.StickerText
import top.dalrato.app.ui.components.WatermarkedImage
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes

/**
 * 帖子列表卡片（标签页、成功墙）：作者行、正文摘要、首图、计数。
 * [onAuthorClick] 为 null 时（匿名帖）作者行不可点；[isUserPost] 为 true 时不显示作者行。
 */
@Composable
fun PostCard(
    post: Post,
    onClick: () -> Unit,
    onAuthorClick: (() -> Unit)?,
    onCommentClick: () -> Unit,
    isUserPost: Boolean,
    stickers: Map<Int, Sticker> = emptyMap(),
) {
    // The outer clickable covers the whole card. Taps on the inner clickable author row or comment
    // count are consumed there, so they do not also trigger onClick.
    KyCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        if (!isUserPost) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = if (onAuthorClick != null) Modifier.clickable(onClick = onAuthorClick) else Modifier,
            ) {
                // An anonymous post passes a null avatar URL, so authorAvatar is ignored even when
                // it is set.
                FluentAvatar(avatarUrl = if (post.isAnonymous) null else resolveMediaUrl(post.authorAvatar), size = 32)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    // Name choice: anonymous gives "匿名用户"; otherwise authorNickname, or "用户" when
                    // the nickname is null. The Elvis operator binds inside the else branch.
                    Text(
                        if (post.isAnonymous) "匿名用户" else post.authorNickname ?: "用户",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        formatRelativeTime(post.createdAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Blank or whitespace-only categories draw no chip at all.
                if (post.category.isNotBlank()) {
                    Text(
                        post.category,
                        modifier = Modifier.clip(KyShapes.chip).background(BrandGradients.primaryH)
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        StickerText(text = post.content, stickers = stickers, style = MaterialTheme.typography.bodyMedium, maxLines = 6)
        // Prefers the first preview and falls back to the first full image. For example, previews
        // [] and images [a, b] give a. When both lists are empty, neither the picture nor its
        // spacer is drawn.
        val cover = post.imagePreviews.firstOrNull() ?: post.images.firstOrNull()
        if (cover != null) {
            Spacer(Modifier.height(8.dp))
            WatermarkedImage(
                path = cover,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the like count reflects the viewer's state through isLiked; the comment and
            // view counts always pass false. Only the comment count is tappable.
            IconCountRow(Icons.Filled.Favorite, post.likes, post.isLiked, "点赞")
            IconCountRow(Icons.Filled.ChatBubbleOutline, post.comments, false, "评论", onClick = onCommentClick)
            IconCountRow(Icons.Filled.Visibility, post.views, false, "浏览")
        }
    }
}
