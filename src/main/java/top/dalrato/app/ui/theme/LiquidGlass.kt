/*
 * Draws a glass look behind a composable in two layers: an optional real backdrop effect
 * (vibrancy, blur and, when allowed, lens refraction) and a hand-drawn skin of tint, sheen, rim
 * strokes and a press sweep. liquidGlass builds the backdrop modifier and then always chains
 * liquidGlassSkin. liquidGlassSkin keeps a 0–1 Animatable that LaunchedEffect drives on each
 * change of the pressed flag. Its drawWithCache block turns the shape into a Path through
 * buildPath and paints every skin layer inside that outline. Preset values come from
 * LiquidGlassConfig, and the motion profile gates the costlier parts.
 */
package top.dalrato.app.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.shadow.InnerShadow

import top.dalrato.app.core.prefs.GlassPreset

/**
 * 应用真实的液态玻璃（backdrop）+ 按压时反光扫过的光泽。
 * 渲染效果由 [GlassPreset]（视觉对照）+ 动效档（[motionProfile]，性能档）决定。
 * 效果参数见 [LiquidGlassConfig]。
 *
 * @param backdrop 该区域背后真实画面的 [LayerBackdrop]；可为 null，则仅保留轮廓光泽。
 * @param pressed 当前是否按下；按下瞬间沿对角线扫过一道高光（glassSpecular 开启时）。
 */
@Composable
fun Modifier.liquidGlass(
    backdrop: LayerBackdrop?,
    cornerRadius: Dp,
    preset: GlassPreset = GlassPreset.REFRACTIVE,
    pressed: Boolean = false,
): Modifier {
    // The profile gates the whole backdrop through glassBlurRadiusDp and refraction through
    // refractionShader, but the blur strength itself comes from the preset's cfg.blurRadius.
    val profile = motionProfile()
    val cfg = LiquidGlassConfig.of(preset)
    val dark = isDarkScheme()
    val tintColor = (if (dark) Color(0xFF141B2B) else Color.White)
        .copy(alpha = if (dark) cfg.tintAlphaDark else cfg.tintAlphaLight)
    // The backdrop is clipped to a plain rounded rectangle, while the skin is drawn on
    // SmoothCornerShape with the same radius.
    val surfaceShape = RoundedCornerShape(cornerRadius)
    val skinShape = SmoothCornerShape(cornerRadius)

    // The backdrop is dropped when there is no backdrop or the profile's blur radius is zero or
    // negative. An unchanged Modifier then stands in, so only the skin is drawn.
    val effect =
        if (backdrop != null && profile.glassBlurRadiusDp > 0f) {
            Modifier.drawBackdrop(
                backdrop = backdrop,
                shape = { surfaceShape },
                effects = {
                    vibrancy()
                    blur(cfg.blurRadius.toPx())
                    // 折射仅在动效档开启折射着色器且 cfg.refraction 为正时生效。
                    if (profile.refractionShader && cfg.refraction > 0.dp) {
                        lens(cfg.bezel.toPx(), cfg.refraction.toPx(), true, true)
                    }
                },
                // 使用环境高光；静态 glow 在 liquidGlassSkin 的 drawWithCache 里手绘。
                highlight = { Highlight.Ambient },
                innerShadow = { InnerShadow.Default },
                // backdrop 表面先铺一层 alpha tint。
                onDrawSurface = { drawRect(tintColor) },
            )
        } else {
            Modifier
        }

    // The skin is chained after the backdrop modifier in both branches, so tint, rim and sweep are
    // present even when no backdrop is drawn.
    return this.then(effect).liquidGlassSkin(skinShape, preset, pressed)
}

/**
 * 仅画皮肤风格的描边/染色/按压反光（不含真实 backdrop 模糊）。
 */
@Composable
fun Modifier.liquidGlassSkin(
    shape: Shape,
    preset: GlassPreset = GlassPreset.REFRACTIVE,
    pressed: Boolean = false,
): Modifier {
    val dark = isDarkScheme()
    val cfg = LiquidGlassConfig.of(preset)
    val profile = motionProfile()

    // 按下时的扫光进度；1 表示静止不绘制。
    val sweep = remember { Animatable(1f) }
    // Keyed on `pressed`, so each new press restarts the effect and the sweep begins again from 0.
    // A release restarts it too, which would cut a running sweep short; so the release lets the
    // sweep run on to 1 over the unswept share of the 560 ms. With glassSpecular off, the value
    // stays at 1 and no band is drawn.
    LaunchedEffect(pressed) {
        if (pressed && profile.glassSpecular) {
            sweep.snapTo(0f)
            sweep.animateTo(1f, tween(560, easing = KyEasing.standard))
        } else if (sweep.value < 1f) {
            // The remaining time scales with the unswept share. A release at 0.25 runs for (1 −
            // 0.25) × 560 = 420 ms, and one at 0.9 runs for about 56 ms.
            sweep.animateTo(1f, tween(((1f - sweep.value) * 560).toInt(), easing = KyEasing.standard))
        }
    }

    val tintAlpha = if (dark) cfg.tintAlphaDark else cfg.tintAlphaLight
    // 边缘描边亮度按 preset 的 rimLight 缩放。
    val rimTopAlpha = (if (dark) 0.30f else 0.88f) * cfg.rimLight
    val rimBottomAlpha = (if (dark) 0.08f else 0.34f) * cfg.rimLight

    return this.drawWithCache {
        // Work in this block runs again only when the size or state read here changes. sweep.value
        // is read inside onDrawBehind instead, so each animation frame only redraws and never
        // rebuilds the path or strokes.
        val outline = shape.buildPath(size, layoutDirection, this)
        val rimStroke = Stroke(width = 1.2.dp.toPx())
        // 静态 glow 描边：比 rim 更宽、alpha 更低，垫在 rim 之下。
        val glowStroke = Stroke(width = 3.dp.toPx())
        // The glow is the rim scaled down. With light-mode rim values 0.88 and 0.34, it starts at
        // 0.264 and ends near 0.075.
        val glowTopAlpha = rimTopAlpha * 0.30f
        val glowBottomAlpha = rimBottomAlpha * 0.22f
        // For a 100 px tall shape, the sheen fades from y 0 to 55 and the bottom shade covers y 86
        // to 100. Both gradients are filled only inside the outline.
        val sheenEnd = size.height * 0.55f
        val shadeStart = size.height * 0.86f
        onDrawBehind {
            // 染色；glassSpecular 开启时叠加顶部 sheen 与底部阴影。
            if (!outline.isEmpty) {
                val base = if (dark) Color(0xFF141B2B) else Color.White
                drawPath(outline, color = base.copy(alpha = tintAlpha))
                if (profile.glassSpecular) {
                    drawPath(
                        outline,
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.White.copy(alpha = if (dark) 0.14f else 0.32f), Color.Transparent),
                            startY = 0f,
                            endY = sheenEnd,
                        ),
                    )
                    drawPath(
                        outline,
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = if (dark) 0.22f else 0.10f)),
                            startY = shadeStart,
                            endY = size.height,
                        ),
                    )
                }
                // 静态"glow"底：宽、低 alpha 的同向渐变描边，垫在 rim 之下。
                if (profile.glassSpecular) {
                    // Three stops from the top-left to the bottom-right corner go bright, then
                    // dim, then partly bright again. The far corner also catches some light.
                    val glowBrush = Brush.linearGradient(
                        colors = listOf(
                            Color.White.copy(alpha = glowTopAlpha),
                            Color.White.copy(alpha = glowBottomAlpha),
                            Color.White.copy(alpha = rimTopAlpha * 0.24f),
                        ),
                        start = Offset.Zero,
                        end = Offset(size.width, size.height),
                    )
                    drawPath(outline, brush = glowBrush, style = glowStroke)
                }
                // 主 rim 对角渐变描边，叠在 glow 之上。
                val rimBrush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = rimTopAlpha),
                        Color.White.copy(alpha = rimBottomAlpha),
                        Color.White.copy(alpha = rimTopAlpha * 0.78f),
                    ),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                )
                drawPath(outline, brush = rimBrush, style = rimStroke)

                // 按下后沿对角线扫过的一道高光带，填充在玻璃形状内。
                val p = sweep.value
                // Only values strictly between 0 and 1 draw a band. At 0, right after snapTo, and
                // at the idle value 1, nothing is painted.
                if (p > 0f && p < 1f) {
                    // The band centre moves along x from 0 to width + height, so it leaves the
                    // shape fully before the sweep ends. For 200 × 100 at p = 0.5, the diagonal is
                    // 300 and the centre is 150. The band runs from (50, 0) to (250, 100), and the
                    // peak alpha is (1 − 0.5) × 0.26 = 0.13.
                    val diag = size.width + size.height
                    val center = p * diag
                    val band = size.width * 0.5f
                    drawPath(
                        outline,
                        brush = Brush.linearGradient(
                            0f to Color.Transparent,
                            0.5f to Color.White.copy(alpha = (1f - p) * 0.26f),
                            1f to Color.Transparent,
                            start = Offset(center - band, 0f),
                            end = Offset(center + band, size.height),
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Converts any Shape into a Compose Path by creating its outline and copying it into the Android
 * Path behind the result. This ties the helper to the Android platform.
 */
fun Shape.buildPath(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density,
): Path {
    val outline = createOutline(size, layoutDirection, density)
    return Path().apply {
        // The when covers Generic, Rounded and Rectangle. Rounded passes eight radii as x/y pairs
        // in top-left, top-right, bottom-right, bottom-left order, matching addRoundRect, and the
        // rectangle is added clockwise.
        when (outline) {
            is Outline.Generic -> asAndroidPath().set(outline.path.asAndroidPath())
            is Outline.Rounded -> asAndroidPath().addRoundRect(
                outline.roundRect.left,
                outline.roundRect.top,
                outline.roundRect.right,
                outline.roundRect.bottom,
                floatArrayOf(
                    outline.roundRect.topLeftCornerRadius.x,
                    outline.roundRect.topLeftCornerRadius.y,
                    outline.roundRect.topRightCornerRadius.x,
                    outline.roundRect.topRightCornerRadius.y,
                    outline.roundRect.bottomRightCornerRadius.x,
                    outline.roundRect.bottomRightCornerRadius.y,
                    outline.roundRect.bottomLeftCornerRadius.x,
                    outline.roundRect.bottomLeftCornerRadius.y,
                ),
                android.graphics.Path.Direction.CW,
            )
            is Outline.Rectangle -> asAndroidPath().addRect(
                outline.rect.left,
                outline.rect.top,
                outline.rect.right,
                outline.rect.bottom,
                android.graphics.Path.Direction.CW,
            )
        }
    }
}
