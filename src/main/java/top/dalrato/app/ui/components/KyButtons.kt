/*
 * Defines the app's button family: a gradient primary button, a glass secondary button, a circular
 * glass icon button with a count badge, filter pills and choice chips, plus thin wrappers over
 * Material 3 IconButton and TextButton. The custom buttons follow one modifier pattern: clip to a
 * shape, paint a background, then handle taps through kyClickable, with padding placed after the
 * click target so the padded area stays tappable. The gradient, glass and circle buttons also dim
 * with alpha when disabled. CircleIconButton reuses CountBadge for its corner count.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.glass

/** 品牌渐变主按钮；[isLoading] 时显示白色进度环并禁止点击。 */
@Composable
fun KyGradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    gradient: Brush = BrandGradients.primaryH,
    height: Dp = 48.dp,
    cornerRadius: Dp = 24.dp,
    fullWidth: Boolean = true,
    icon: ImageVector? = null,
) {
    // The same shape is used for clip and background, so the gradient and anything drawn after it
    // stay inside the rounded corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Modifier order matters here. Height is set before clip, and the 20dp side padding comes
    // after kyClickable, so it is still tappable. Alpha 0.5 dims the whole button when disabled.
    // Loading keeps full alpha but blocks clicks.
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(height)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shape)
            .background(gradient, shape)
            .kyClickable(enabled = enabled && !isLoading, onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) {
            // The spinner replaces the icon and text, so the height stays the same. With fullWidth
            // false, the button's width changes to fit the 20dp ring.
            KyProgressRing(Modifier.size(20.dp), Color.White, 2.dp)
        } else {
            if (icon != null) {
                Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
            }
            // maxLines = 1 with the default overflow clips long text instead of adding an
            // ellipsis.
            Text(text, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
        }
    }
}

/** 玻璃底次按钮（胶囊）。 */
@Composable
fun KyGlassButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Height is fixed at 40dp. Width follows the text plus 16dp on each side unless the caller
    // sets it.
    Box(
        modifier = modifier
            .height(40.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .glass(KyShapes.chip, highlight = false)
            .kyClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium, fontSize = 14.sp, maxLines = 1)
    }
}

/** 图标按钮（M3 IconButton）。 */
@Composable
fun KyIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

/** 文字按钮（M3 TextButton）。 */
@Composable
fun KyTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

/** 顶栏里的圆形玻璃图标按钮；[badgeCount] > 0 时右上角显示角标。 */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badgeCount: Int = 0,
) {
    // The outer 40dp box is 2dp larger than the 38dp glass circle, leaving room near the corner.
    // The badge is drawn after the button, so it sits on top.
    Box(modifier.size(40.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(38.dp)
                .alpha(if (enabled) 1f else 0.45f)
                .glass(CircleShape, highlight = false)
                .kyClickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(20.dp))
        }
        // The offset pushes the badge 2dp right and 2dp up, past the outer box. CountBadge draws
        // nothing when badgeCount is 0 or less.
        CountBadge(badgeCount, Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-2).dp))
    }
}

/** 未读角标：红底白字，超过 99 显示 99+；为 0 时不显示。 */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    // Negative counts are treated like zero and render nothing.
    if (count <= 0) return
    Box(
        modifier
            .clip(KyShapes.chip)
            .background(MaterialTheme.colorScheme.error)
            .padding(PaddingValues(horizontal = 5.dp, vertical = 1.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A count of 7 shows 7, and 150 shows 99+.
        Text(if (count > 99) "99+" else "$count", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** 筛选胶囊：选中时品牌渐变底 + 白字。 */
@Composable
fun KyFilterPill(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unselected pills use surfaceVariant. Font weight and text colour also switch with selection,
    // so selection is not shown by background alone.
    Box(
        modifier = modifier
            .clip(KyShapes.chip)
            .then(
                if (selected) Modifier.background(BrandGradients.primaryH)
                else Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            )
            .kyClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/** 单选块（内容自定）：选中时主色描底。 */
@Composable
fun KyChoiceChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Read once, so the background tint and the content colour use the same primary.
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .clip(KyShapes.chip)
            .background(if (selected) primary.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceVariant)
            .kyClickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Content reads LocalContentColor, so an Icon or Text without an explicit colour follows
        // the selection state.
        CompositionLocalProvider(
            LocalContentColor provides if (selected) primary else MaterialTheme.colorScheme.onSurfaceVariant,
            content = content,
        )
    }
}
