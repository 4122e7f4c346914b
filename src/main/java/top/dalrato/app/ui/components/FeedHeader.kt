/*
 * Provides the feed's top widgets: a banner carousel that advances on its own, a one-line
 * announcement bar and an announcement dialog. The bar and the dialog share announcementColor for
 * their type-based accent. Both show a default title when the given one is blank. The carousel
 * takes its page count from banners.size, and its auto-advance loop runs in a LaunchedEffect keyed
 * on the pager and the list size.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.Banner
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.WarningLight
import top.dalrato.app.ui.theme.glass

/** 首页横幅轮播：多于一张时每 4 秒自动翻页，底部圆点指示当前页。 */
@Composable
fun BannerPager(banners: List<Banner>, onClick: (Banner) -> Unit, modifier: Modifier = Modifier) {
    val pager = rememberPagerState { banners.size }
    if (banners.size > 1) {
        // Keyed on the size, so adding or removing banners restarts the loop with the new modulus.
        // Leaving composition, or dropping to one banner, cancels the loop.
        LaunchedEffect(pager, banners.size) {
            while (true) {
                delay(4000)
                // Wraps around: with 3 banners, page 2 goes to (2 + 1) % 3 = 0 and animates back
                // to the first banner.
                pager.animateScrollToPage((pager.currentPage + 1) % banners.size)
            }
        }
    }
    // The 2.4 ratio makes a 360dp-wide box 150dp tall.
    Box(modifier.fillMaxWidth().aspectRatio(2.4f).clip(KyShapes.media)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
            val banner = banners[page]
            // surfaceVariant shows behind the image while it loads or if loading fails. The click
            // handler sits on the image, so the whole page is tappable.
            AsyncImage(
                model = resolveMediaUrl(banner.image),
                contentDescription = banner.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant).clickable { onClick(banner) },
            )
        }
        // Hidden for a single banner, the same condition that turns off auto-advance.
        if (banners.size > 1) {
            Row(Modifier.align(Alignment.BottomCenter).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // One dot per banner. The current page's dot is near-opaque white and the others
                // are at 45% alpha.
                repeat(banners.size) { i ->
                    Box(
                        Modifier.size(6.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = if (i == pager.currentPage) 0.95f else 0.45f)),
                    )
                }
            }
        }
    }
}

/** 公告类型对应的强调色："warning" 橙色、"urgent" 错误色，其余为主色。 */
@Composable
private fun announcementColor(type: String?): Color = when (type) {
    "warning" -> WarningLight
    "urgent" -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.primary
}

/** 置顶公告条：点击看详情；[dismissible] 时右侧有关闭键。 */
@Composable
fun AnnouncementBar(
    title: String,
    dismissible: Boolean,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    type: String? = null,
) {
    // Read during composition because announcementColor is @Composable and reads the theme.
    val accent = announcementColor(type)
    Row(
        modifier
            .fillMaxWidth()
            .glass(KyShapes.chip, highlight = false)
            .clickable(onClick = onClick)
            .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Campaign, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // A blank or whitespace-only title shows the default text. Long titles are cut to one
        // ellipsized line, and weight(1f) keeps room for the close button.
        Text(
            title.ifBlank { "公告" },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The close button only calls onDismiss; hiding the bar is up to the caller.
        if (dismissible) {
            KyIconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "关闭公告", modifier = Modifier.size(16.dp))
            }
        }
    }
}

/** 弹窗公告：只有"知道了"一个按钮，关闭即 [onDismiss]。 */
@Composable
fun AnnouncementPopupDialog(title: String, content: String?, onDismiss: () -> Unit, type: String? = null) {
    // A null type passes a null titleColor, which leaves KyAlertDialog's own default rather than
    // the primary colour announcementColor would give. Null content shows an empty body.
    KyAlertDialog(
        onDismissRequest = onDismiss,
        title = title.ifBlank { "公告" },
        onConfirm = onDismiss,
        text = content ?: "",
        confirmText = "知道了",
        dismissText = null,
        titleIcon = Icons.Outlined.Campaign,
        titleColor = type?.let { announcementColor(it) },
    )
}
