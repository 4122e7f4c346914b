/*
 * Provides two branded Compose overlays: a modal alert dialog built on Material 3
 * BasicAlertDialog, and a snackbar host built on SnackbarHost. Each keeps its own remembered
 * Animatable progress that a spring drives from 0 to 1. That progress is read inside graphicsLayer
 * to scale or slide the content while fading it in. The dialog lays out an optional icon, a title,
 * a body or custom content, then a button row wired to the caller's callbacks. The snackbar host
 * restarts its entrance only when the displayed message text changes.
 */
package top.dalrato.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.softShadow

/**
 * 品牌弹窗底座（BasicAlertDialog）。
 *
 * 以 surface 色卡片 + 微阴影呈现，入场使用 spring 缩放 + 透明度动画。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KyAlertDialog(onDismissRequest: () -> Unit, title: String, onConfirm: () -> Unit, modifier: Modifier = Modifier, text: String? = null, confirmText: String = "确定", dismissText: String? = "取消", confirmEnabled: Boolean = true, isDestructive: Boolean = false, titleIcon: ImageVector? = null,
        /** 标题文字强制使用的固定颜色；为 null 时使用渐变标题（默认）。 */
        titleColor: Color? = null,
        /** 完全自定义的对话框内容，替换默认正文；提供后 [text] 被忽略。 */
        content: (@Composable () -> Unit)? = null,
        /** 取消按钮的可选回调；为 null 时 [onDismissRequest] 同时充当关闭 + 取消。 */
        onDismiss: (() -> Unit)? = null) {
    // Progress is remembered and the effect is keyed on Unit, so the entrance runs once each time
    // the dialog enters composition and not again on recomposition.
    val enter = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // A damping ratio below 1 lets progress overshoot 1 briefly, so the card can grow slightly
        // past full size before it settles.
        enter.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 520f))
    }
    BasicAlertDialog(onDismissRequest = onDismissRequest, modifier = modifier, properties = DialogProperties(
            dismissOnBackPress = true, dismissOnClickOutside = false)) {
        val shape = KyShapes.sheet
        val containerColor = MaterialTheme.colorScheme.surface

        Surface(modifier = Modifier.fillMaxWidth().graphicsLayer {
            // The progress is read inside the layer block, so each frame updates scale and alpha
            // without recomposing the card. For example, p=0 gives scale 0.88 and alpha 0, p=0.5
            // gives 0.94 and 0.5, and p=1 gives 1.0 and 1.
            val p = enter.value
            scaleX = 0.88f + 0.12f * p
            scaleY = 0.88f + 0.12f * p
            alpha = p
        }.softShadow(Color.Black, 28.dp, 0.3f, 18.dp, 10.dp), shape = shape, color = containerColor) {
            Column(modifier = Modifier.padding(24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (titleIcon != null) {
                        // The icon takes titleColor when one is given, so icon and title match;
                        // otherwise it uses the theme primary color.
                        Icon(imageVector = titleIcon, contentDescription = null, tint = titleColor
                                ?: MaterialTheme.colorScheme.primary, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    if (titleColor != null) {
                        Text(text = title, style = MaterialTheme.typography.titleMedium, color = titleColor, fontWeight = FontWeight.SemiBold)
                    } else {
                        // isDestructive swaps both this title gradient and the confirm button
                        // gradient to danger, but it has no effect on the title when titleColor is
                        // set.
                        GradientText(text = title, style = MaterialTheme.typography.titleMedium, gradient = if (isDestructive) BrandGradients.danger else BrandGradients.primaryH)
                    }
                }
                // Custom content wins over text, so text is never shown when content is non-null;
                // each branch uses its own top spacing.
                if (content != null) {
                    Spacer(Modifier.height(16.dp))
                    content()
                } else if (text != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(text = text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(22.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                    // A null dismissText removes the cancel button, leaving only confirm and the
                    // back press as ways to close.
                    if (dismissText != null) {
                        // The cancel button prefers onDismiss and falls back to onDismissRequest.
                        KyGlassButton(text = dismissText, onClick = onDismiss ?: onDismissRequest)
                    }
                    // The 8dp start padding is applied even when no cancel button precedes it.
                    KyGradientButton(text = confirmText, onClick = onConfirm, enabled = confirmEnabled, gradient = if (isDestructive) BrandGradients.danger else BrandGradients.primaryH, modifier = Modifier.padding(start = 8.dp), height = 42.dp, cornerRadius = 21.dp, fullWidth = false)
                }
            }
        }
    }
}

/**
 * 品牌 snackbar 宿主（基于 M3 SnackbarHost）。
 *
 * 渐变背景、无图标；新消息出现时用自己的 Animatable 做 spring 上滑 + 淡入入场。
 *
 * 用法： val hostState = remember { SnackbarHostState() } Scaffold(snackbarHost = {
 * KySnackbarHost(hostState) }) { ... }
 */
@Composable
fun KySnackbarHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    // One progress value and the last animated message are shared across every snackbar this host
    // shows.
    val entrance = remember { Animatable(0f) }
    var lastMessage by remember { mutableStateOf<String?>(null) }
    val currentMessage = hostState.currentSnackbarData?.visuals?.message
    // The effect is keyed on message text, so two back-to-back snackbars with identical text do
    // not restart the animation.
    LaunchedEffect(currentMessage) {
        // The message is read again inside the coroutine, and lastMessage guards against replaying
        // the entrance for text already animated.
        val msg = hostState.currentSnackbarData?.visuals?.message
        if (msg != null && msg != lastMessage) {
            lastMessage = msg
            // Snapping back to 0 first makes each new message start hidden and lowered, even if
            // the previous entrance had not finished.
            entrance.snapTo(0f)
            entrance.animateTo(1f, spring(dampingRatio = 0.70f, stiffness = 480f))
        }
    }
    SnackbarHost(hostState = hostState, modifier = modifier) { data ->
        val p = entrance.value
        Box(modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .graphicsLayer {
                    alpha = p
                    // Translation is in pixels, so the offset goes from 44px below at p=0 to none
                    // at p=1.
                    translationY = (1f - p) * 44f
                }
                .softShadow(Color.Black, 16.dp, 0.32f, 10.dp, 4.dp)
                .clip(KyShapes.chip)
                .background(Brush.horizontalGradient(listOf(Color(0xFF312E81), Color(0xFF5B21B6))))
                .padding(horizontal = 18.dp, vertical = 13.dp)) {
            // Only the message text is rendered, in white over the gradient, and it is cut to
            // three lines with an ellipsis.
            Text(text = data.visuals.message, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.White, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
