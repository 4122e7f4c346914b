/*
 * Compose motion helpers for icons, counters, clickable surfaces and list items, built on spring,
 * tween and keyframe animations. IconCountRow combines the others: its interaction source drives
 * the press scale, a false-to-true change of active calls BurstTrigger.activate, and the
 * incremented trigger restarts the ParticleBurst animation drawn over the icon. listEntrance and
 * ParticleBurst read motionProfile first and add nothing when their switch is off. kyClickable
 * pairs rememberKyPressScale with a clickable that shares the same interaction source, so scale
 * and clicks see the same presses.
 */
package top.dalrato.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import top.dalrato.app.ui.theme.KyEasing
import top.dalrato.app.ui.theme.KyMotion
import top.dalrato.app.ui.theme.motionProfile
import top.dalrato.app.ui.theme.rememberKyHaptics

/**
 * 数字变化时的缩放 + 淡入淡出切换动画。
 */
@Composable
fun AnimatedCount(
    count: Int,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Each new count replaces the old Text: the incoming value scales up from 0.8 over 180 ms
    // while the outgoing one shrinks and fades over a shorter 120 ms, so the old number clears
    // first.
    AnimatedContent(
        targetState = count,
        modifier = modifier,
        transitionSpec = {
            (scaleIn(tween(180), initialScale = 0.8f) + fadeIn(tween(180))) togetherWith
                (scaleOut(tween(120), targetScale = 0.8f) + fadeOut(tween(120)))
        },
        label = "count",
    ) { value ->
        Text(
            text = value.toString(),
            color = color,
            style = style,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}

/**
 * 开关型缩放：[active] 为 true 时弹性过渡到 [activeScale]，否则过渡到 [inactiveScale]。
 */
@Composable
fun rememberPressScale(
    active: Boolean,
    activeScale: Float = 1f,
    inactiveScale: Float = 0.92f,
    dampingRatio: Float = 0.35f,
    stiffness: Float = 500f,
): Float {
    // With the default damping of 0.35 the spring overshoots the target and bounces before
    // settling, which gives the elastic feel.
    val scale by animateFloatAsState(
        targetValue = if (active) activeScale else inactiveScale,
        animationSpec = spring(
            dampingRatio = dampingRatio,
            stiffness = stiffness,
        ),
        label = "pressScale",
    )
    return scale
}

/**
 * 图标+计数行内联动效：
 * - 按下时图标缩小，点亮后放大并弹性回弹，计数数字切换动画
 * - 点亮时触发粒子爆发，粒子使用 [activeColor]
 */
@Composable
fun IconCountRow(
    icon: ImageVector,
    count: Int,
    active: Boolean,
    contentDescription: String,
    modifier: Modifier = Modifier,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onScale: Float = 1.18f,
    offScale: Float = 0.92f,
    dampingRatio: Float = 0.35f,
    onClick: (() -> Unit)? = null,
) {
    // This source is passed to clickable only when onClick is non-null, so without a click handler
    // isPressed stays false.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val burst = rememberBurstTrigger()

    // Pressing takes priority over the active state: an active icon held down goes to 0.86, then
    // springs to onScale (1.18) on release.
    val targetScale = when {
        isPressed -> 0.86f
        active -> onScale
        else -> offScale
    }
    // The bouncier dampingRatio applies only while active; returning to the inactive scale uses
    // 0.5 for a calmer settle.
    val iconScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = spring(
            dampingRatio = if (active) dampingRatio else 0.5f,
            stiffness = 500f,
        ),
        label = "iconScale",
    )

    // 点亮时触发粒子；进入组合时已点亮的不触发
    var wasActive by remember { mutableStateOf(active) }
    // wasActive starts at the initial active value and is updated after the check, so only a later
    // false-to-true change fires the burst.
    LaunchedEffect(active) { if (active && !wasActive) burst.activate(); wasActive = active }

    // Indication is null, so the icon scale is the only visual press feedback.
    Row(
        modifier = if (onClick != null) modifier.clickable(interactionSource, null, onClick = onClick) else modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The canvas is stacked on the icon at the same 20dp size, so the burst is centred on the
        // icon.
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(20.dp)
                    .scale(iconScale),
                tint = if (active) activeColor else inactiveColor,
            )
            ParticleBurst(
                trigger = burst.trigger,
                color = activeColor,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(4.dp))
        AnimatedCount(
            count = count,
            color = if (active) activeColor else inactiveColor,
        )
    }
}

/**
 * 统一的按压缩放（默认 96%）。
 */
@Composable
fun rememberKyPressScale(
    interactionSource: MutableInteractionSource,
    pressedScale: Float = 0.96f,
): Float {
    val isPressed by interactionSource.collectIsPressedAsState()
    // Releasing the press returns to 1f using the shared standard spring.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) pressedScale else 1f,
        animationSpec = KyMotion.springStandard(),
        label = "kyPressScale",
    )
    return scale
}

/**
 * 全应用统一的可点击容器：按压缩放（默认 97%）+ 可选的柔和触觉反馈。
 * [haptic] 默认关闭。
 */
fun Modifier.kyClickable(
    pressedScale: Float = 0.97f,
    haptic: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // composed gives each element its own remembered interaction source and haptics.
    val interactionSource = remember { MutableInteractionSource() }
    val scale = rememberKyPressScale(interactionSource, pressedScale)
    val haptics = rememberKyHaptics()
    scale(scale).clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = remember(haptic, haptics, onClick) {
            {
                // The remembered wrapper is rebuilt when haptic, haptics or onClick change, and
                // the haptic pulse runs before the click handler.
                if (haptic) haptics.soft()
                onClick()
            }
        },
    )
}

/**
 * 列表/网格进场效果：淡入 + 上移 + 轻微放大，按索引阶梯延迟（最多 7 个 * staggerIntervalMs）。
 * motionProfile 关闭 listEntrance 时不做任何效果。
 *
 * @param index item 在列表中的位置
 * @param key 变化时重建进度并重新播放进场动画
 */
fun Modifier.listEntrance(index: Int, key: Any? = null): Modifier = composed {
    val profile = motionProfile()
    // With the profile switch off, no animation state is created and the modifier is returned
    // unchanged.
    if (!profile.listEntrance) return@composed this
    // A new key creates a fresh Animatable at 0, and because the effect below is keyed on it, the
    // entrance replays.
    val progress = remember(key) { Animatable(0f) }
    LaunchedEffect(progress) {
        // The index is capped at 7, so with a 40 ms interval item 10 waits 280 ms, the same as
        // item 7.
        val delayMs = index.coerceAtMost(7) * profile.staggerIntervalMs
        delay(delayMs.toLong())
        progress.animateTo(
            targetValue = 1f,
            // 减速曲线：快速进入
            animationSpec = tween(durationMillis = 380, easing = KyEasing.decelerate),
        )
    }
    // Reading the value here recomposes this modifier on every animation frame.
    val p = progress.value
    // 起点 (scale 0.94, alpha 0.35, 26px)，终点 (1, 1, 0) —— 无 overshoot
    graphicsLayer {
        // At p = 0.5 the item has alpha 0.675, sits 13 px low and is scaled to 0.97.
        alpha = 0.35f + 0.65f * p
        translationY = (1f - p) * 26f
        val s = 0.94f + 0.06f * p
        scaleX = s
        scaleY = s
    }
}

// ---------------- 点亮时的粒子爆发 ----------------

@Composable
fun rememberBurstTrigger(): BurstTrigger = remember { BurstTrigger() }

/** 粒子爆发触发器：每次 [activate] 让 [trigger] 加一，[ParticleBurst] 随之重播一次。 */
@Stable
class BurstTrigger {
    /**
     * Only activate can change the counter, and readers recompose on each increment.
     */
    var trigger by mutableIntStateOf(0)
        private set

    fun activate() {
        trigger++
    }
}

/**
 * 粒子爆发：[particleCount] 个小圆点以不同角度向外飞散并逐渐淡出。
 * motionProfile 关闭 particleBurst 时不绘制。
 */
@Composable
fun ParticleBurst(
    trigger: Int,
    color: Color,
    modifier: Modifier = Modifier,
    particleCount: Int = 8,
) {
    val profile = motionProfile()
    if (!profile.particleBurst) return

    // Starting at 1 means nothing is drawn until the first trigger.
    val progress = remember { Animatable(1f) }
    LaunchedEffect(trigger) {
        // Zero is the initial counter value, so no burst plays on first composition.
        if (trigger > 0) {
            progress.snapTo(0f)
            progress.animateTo(
                targetValue = 1f,
                animationSpec = keyframes {
                    // Progress reaches 0.35 at 180 ms and 0.9 at 340 ms, so the dots fly out fast
                    // and then drift to the end.
                    durationMillis = 480
                    0.35f at 180
                    0.9f at 340
                    1f at 480
                },
            )
        }
    }

    val p = progress.value
    // Nothing is drawn when idle at 1 or at the snapped start value of 0.
    if (p >= 1f || p <= 0f) return

    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Dots travel up to 1.15 times the smaller side, about 23dp for the 20dp box.
        val dist = (size.minDimension * 1.15f) * p
        val dotSize = size.minDimension * 0.085f
        // Opacity falls linearly as the dots travel outward, and each dot is drawn at 90% of it.
        val alpha = (1f - p).coerceIn(0f, 1f)
        for (i in 0 until particleCount) {
            // Dots are spaced evenly around the circle, with even ones shifted 0.2 rad and odd
            // ones −0.15 rad; with 8 dots, dot 2 sits at π/2 + 0.2.
            val angle = (i.toFloat() / particleCount) * (2.0 * PI) + (if (i % 2 == 0) 0.2 else -0.15)
            val offsetAlpha = 0.9f * alpha
            // The radius shrinks to 45% of dotSize by the end of the burst.
            drawCircle(
                color = color.copy(alpha = offsetAlpha),
                radius = dotSize * (1f - 0.55f * p),
                center = Offset(
                    x = cx + cos(angle).toFloat() * dist,
                    y = cy + sin(angle).toFloat() * dist,
                ),
            )
        }
    }
}

/**
 * 默认的"未激活"图标色 —— 使用 LocalContentColor 的前景色。
 */
@Composable
internal fun defaultMuted(): Color = LocalContentColor.current
