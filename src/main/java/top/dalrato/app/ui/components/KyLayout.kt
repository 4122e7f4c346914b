/*
 * Holds shared screen scaffolding: a floating glass top bar, a card container, a section title,
 * gradient text and an illustrated empty state. Two functions return the space the floating top
 * and bottom bars cover, so content can be padded to clear them. TopBarHeight must stay equal to
 * KyTopBar's 56dp bar plus its 8dp vertical padding on each side, or topBarSpace will no longer
 * match the bar.
 */
package top.dalrato.app.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.glass
import top.dalrato.app.ui.theme.hazeGlassBorder
import top.dalrato.app.ui.theme.rememberHazeGlassStyle

/** 顶栏本体高度（56dp）加上下各 8dp 外边距。 */
private val TopBarHeight = 72.dp

/** 底部导航栏（玻璃胶囊）及其外边距所占高度。 */
private val BottomBarHeight = 84.dp

/** 悬浮顶栏覆盖的高度（含状态栏），用作内容顶部留白。 */
@Composable
fun topBarSpace(): Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + TopBarHeight

/** 底部导航栏覆盖的高度（含导航栏），用作内容底部留白。 */
@Composable
fun bottomBarSpace(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + BottomBarHeight

/**
 * 悬浮玻璃顶栏：有 [hazeState] 时模糊其下方内容，否则退回半透明玻璃底。
 * [onBack] 为 null 时不显示返回键。
 */
@Composable
fun KyTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    hazeState: HazeState? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Modifier order sets the layout. statusBarsPadding keeps the bar below the status bar, and
    // the 14dp/8dp padding is the outer margin. The 56dp height, clip and background then apply
    // only to the bar itself, and the border is drawn in both the haze and glass cases. The final
    // 8dp is inner padding. With a 24dp status bar, the bar's bottom edge sits at 24 + 8 + 56 =
    // 88dp, and topBarSpace returns 24 + 72 = 96dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .height(56.dp)
            .clip(KyShapes.bar)
            .then(
                if (hazeState != null) Modifier.hazeEffect(hazeState, rememberHazeGlassStyle())
                else Modifier.glass(KyShapes.bar, highlight = false),
            )
            .hazeGlassBorder(KyShapes.bar)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack, an 8dp spacer keeps the title off the bar's edge.
        if (onBack != null) {
            KyIconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        } else {
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the title whatever space the back button and actions leave, so a long
        // title ellipsizes instead of pushing the actions out.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Actions run in RowScope after the title, so they line up at the right end of the bar.
        actions()
    }
}

/** 内容卡片：surface 底 + 卡片圆角 + 镜面描边。 */
@Composable
fun KyCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background, so the surface fill takes the card's rounded corners.
    // contentPadding comes last, inside the glow border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(KyShapes.card)
            .background(MaterialTheme.colorScheme.surface)
            .cardGlowBorder(KyShapes.card)
            .padding(contentPadding),
        content = content,
    )
}

/** 分区标题。 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The padding is applied after the caller's modifier, so a background the caller sets also
    // covers the padded area.
    Text(
        text,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/** 渐变文字。 */
@Composable
fun GradientText(text: String, style: TextStyle, gradient: Brush, modifier: Modifier = Modifier) {
    // The brush goes into the style, so the glyphs are painted with the gradient. fontWeight Bold
    // overrides the style's weight, and long text is clipped to one line.
    Text(text, modifier = modifier, style = style.copy(brush = gradient), fontWeight = FontWeight.Bold, maxLines = 1)
}

/** 插画空态：插画 + 标题 + 说明。 */
@Composable
fun EmptyState(@DrawableRes illustration: Int, title: String, subtitle: String, modifier: Modifier = Modifier) {
    // Center arrangement only has an effect when the caller gives the column extra height.
    // Otherwise the items stack from the top inside the 32dp padding.
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The illustration is a fixed 140dp and is decorative, so it has no content description.
        Image(painterResource(illustration), contentDescription = null, modifier = Modifier.size(140.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
