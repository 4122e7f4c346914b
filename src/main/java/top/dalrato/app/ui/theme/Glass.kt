/*
 * Builds glass-style surface modifiers for Compose. Each one picks its alpha values from a light
 * or dark mode, decided by the luminance of the theme background. rememberHazeGlassStyle builds a
 * blur style for hazeEffect. glass clips to the shape, fills a tint, adds a cached top highlight
 * and draws a border. softShadow builds its scaled layer paths once in the draw cache.
 * hazeGlassBorder and cardGlowBorder pass white vertical gradients to gradientBorder, which
 * strokes after the content. drawShapeOutline is the shared helper that draws an Outline as either
 * a fill or a stroke.
 */
package top.dalrato.app.ui.theme

import android.graphics.Matrix
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint

/** 当前配色的背景亮度低于 0.5 即视为暗色。 */
@Composable
fun isDarkScheme(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

/**
 * 背景模糊样式（Haze），按明暗自适应底色与着色。仅供 hazeEffect 使用。
 */
@Composable
fun rememberHazeGlassStyle(): HazeStyle {
    val dark = isDarkScheme()
    val p = motionProfile()
    // 模糊半径 ≤0 时改用 0.01dp，而非 0。
    val radius = if (p.glassBlurRadiusDp <= 0f) 0.01f.dp else p.glassBlurRadiusDp.dp
    // The style is keyed only on dark and radius, so it is rebuilt only when the theme flips
    // between light and dark or the blur radius changes.
    return remember(dark, radius) {
        if (dark) {
            // Dark and light use the same layout: one base colour used for the background and both
            // tints. The tint list is at alpha 0.42, and the final tint is at 0.72 in dark mode or
            // 0.82 in light mode.
            HazeStyle(
                Color(0xFF141B2B), listOf(HazeTint(Color(0xFF141B2B).copy(alpha = 0.42f))),
                radius, 0f, HazeTint(Color(0xFF141B2B).copy(alpha = 0.72f)),
            )
        } else {
            HazeStyle(
                Color.White, listOf(HazeTint(Color.White.copy(alpha = 0.42f))),
                radius, 0f, HazeTint(Color.White.copy(alpha = 0.82f)),
            )
        }
    }
}

/** 1dp 液态玻璃描边：白色自顶（较亮）向底（较淡）渐变，明暗自适应。 */
@Composable
fun Modifier.hazeGlassBorder(shape: Shape): Modifier {
    val dark = isDarkScheme()
    // The top edge is brighter than the bottom in both modes. In light mode that is 0.75 at the
    // top and 0.30 at the bottom; dark mode stays much fainter.
    val top = if (dark) 0.14f else 0.75f
    val bot = if (dark) 0.04f else 0.30f
    val brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = top), Color.White.copy(alpha = bot)))
    return gradientBorder(1.dp, brush, shape)
}

/**
 * 柔和阴影：在组件背后叠画若干层逐步放大、下移且渐淡的圆角轮廓，近似模糊阴影。
 */
fun Modifier.softShadow(
    color: Color,
    cornerRadius: Dp = 22.dp,
    alpha: Float = 0.06f,
    /** 外扩半径 */
    spread: Dp = 10.dp,
    /** 向下偏移 */
    offsetY: Dp = 4.dp,
    /** 分层次数，越多越接近 blur */
    layers: Int = 3,
): Modifier = this.drawWithCache {
    val shapePath = SmoothCornerShape(cornerRadius).buildPath(size, layoutDirection, this)
    // The android.graphics.Path behind the shape is needed so Matrix can transform it. A Path that
    // is not an AndroidPath throws here.
    val base = (shapePath as? AndroidPath ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")).internalPath
    val w = size.width
    val h = size.height
    // A zero-sized node draws nothing. This check also prevents the division by w and h when
    // computing sx and sy below.
    if (w <= 0f || h <= 0f) return@drawWithCache onDrawBehind {}

    val sp = spread.toPx()
    val dy = offsetY.toPx()
    // One Matrix is reused for every layer. reset clears the previous layer's scale and
    // translation.
    val m = Matrix()
    // 从里（层1）到外（层N），每层放大、下移更多，alpha 随之衰减。
    val layersArr = Array(layers) { i ->
        // t: (0,1]，最外层 t=1，alpha 只剩 0.015
        val t = (i + 1).toFloat() / layers
        val expand = sp * t
        val sx = (w + expand * 2f) / w
        val sy = (h + expand * 2f) / h
        m.reset()
        // Scaling about the centre grows each side by expand pixels. Each layer therefore extends
        // evenly beyond the shape before it is shifted down.
        m.setScale(sx, sy, w / 2f, h / 2f)
        m.postTranslate(0f, dy * t)
        val p = Path()
        (p as? AndroidPath ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")).internalPath.let { dst ->
            base.transform(m, dst)
            // With the default alpha of 0.06, the three layers get about 0.049, 0.032 and 0.015.
            // Even the outermost layer keeps the 0.015 floor.
            val a = alpha * (1f - t) * 0.85f + 0.015f
            Pair(p, color.copy(alpha = a))
        }
    }

    onDrawBehind {
        // Layers are drawn inner first, and they overlap. The colour therefore builds up most near
        // the shape and thins toward the outer edge.
        for ((p, c) in layersArr) drawPath(p, c)
    }
}

/**
 * The modifier order matters. clip comes first so the background and highlight stay inside the
 * shape, and the border is drawn last, on top of them.
 */
@Composable
fun Modifier.glass(
    shape: Shape = KyShapes.card,
    tintAlpha: Float? = null,
    /** false = 仅底衬+描边、无顶高光。 */
    highlight: Boolean = true,
): Modifier {
    val dark = isDarkScheme()
    val p = motionProfile()
    val tintBase = if (dark) glassTintDark else glassTintLight
    // 无模糊时底衬 alpha 加 0.18，封顶 0.94。
    val tint = if (p.glassBlurRadiusDp <= 0f) {
        tintBase.copy(alpha = (tintBase.alpha + 0.18f).coerceAtMost(0.94f))
    } else tintBase
    val border = if (dark) glassBorderDark else glassBorderLight
    val sheen = if (dark) 0.10f else 0.30f
    // tintAlpha 非 null 时覆盖底衬 alpha。
    val background = if (tintAlpha != null) tint.copy(alpha = tintAlpha) else tint
    // The lambda is kept across recompositions while shape, sheen and highlight are unchanged.
    // drawWithCache reruns it to rebuild the outline and gradient when the size changes.
    val highlightDraw: CacheDrawScope.() -> DrawResult = remember(shape, sheen, highlight) {
        {
            // 只画顶部渐变高光；整体边框由外层 .border() 负责。
            val outline = shape.createOutline(size, layoutDirection, this)
            // 渐变止于约 60% 高度，下段透明。
            val topHighlight = Brush.verticalGradient(
                listOf(Color.White.copy(alpha = sheen), Color.Transparent),
                startY = 0f,
                endY = size.height * 0.6f,
            )
            onDrawBehind {
                // When highlight is false the cache is still built, but nothing is drawn.
                if (highlight) {
                    drawShapeOutline(outline, topHighlight)
                }
            }
        }
    }
    return this
        .clip(shape)
        .background(background, shape)
        .drawWithCache(highlightDraw)
        .border(1.dp, border, shape)
}

/** 品牌弥散光晕：在组件背后画一处大半径径向渐变。 */
fun Modifier.aurora(
    color: Color = brandPrimary,
    alpha: Float = 0.16f,
    /** 光晕半径占 min(w,h) 的比例（另加 0.25 倍高度） */
    radiusFraction: Float = 0.85f,
    /** 0~1，相对宽度的水平位置 */
    centerX: Float = 0.5f,
    /** 0~1，相对高度的垂直位置 */
    centerY: Float = 0f,
): Modifier = this.drawBehind {
    val cx = size.width * centerX
    val cy = size.height * centerY
    // Example with the defaults and a 200×100 node: the centre is (100, 0) and r = 100·0.85 + 25 =
    // 110.
    val r = size.minDimension * radiusFraction + size.height * 0.25f
    val brush = Brush.radialGradient(
        colors = listOf(color.copy(alpha = alpha), Color.Transparent),
        center = Offset(cx, cy),
        radius = r,
    )
    // The rectangle covers only the node's own bounds. Any part of the glow outside them is not
    // drawn.
    drawRoundRect(brush = brush, cornerRadius = CornerRadius.Zero)
}

/** 渐变描边：按 [shape] 轮廓在内容之上画渐变 stroke。 */
fun Modifier.gradientBorder(
    width: Dp,
    brush: Brush,
    shape: Shape,
): Modifier = this.drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    val stroke = Stroke(width.toPx())
    // The content is drawn first, so the stroke lies over it. The stroke is centred on the
    // outline, so about half its width falls outside the shape.
    this.onDrawWithContent {
        drawContent()
        drawShapeOutline(outline, brush, stroke)
    }
}

private fun DrawScope.drawShapeOutline(
    outline: Outline,
    brush: Brush,
    style: Stroke? = null,
) {
    when (outline) {
        is Outline.Rounded -> {
            val rr = outline.roundRect
            // Only the top-left corner radius is read. A rounded outline with unequal corners is
            // therefore drawn with that single radius on every corner.
            val radius = CornerRadius(rr.topLeftCornerRadius.x, rr.topLeftCornerRadius.y)
            // A null style means a filled shape. A Stroke style draws only the edge.
            if (style == null) {
                drawRoundRect(brush, topLeft = Offset(rr.left, rr.top), size = Size(rr.width, rr.height), cornerRadius = radius)
            } else {
                drawRoundRect(brush, topLeft = Offset(rr.left, rr.top), size = Size(rr.width, rr.height), cornerRadius = radius, style = style)
            }
        }
        is Outline.Rectangle -> {
            val r = outline.rect
            if (style == null) {
                drawRect(brush, topLeft = Offset(r.left, r.top), size = Size(r.right - r.left, r.bottom - r.top))
            } else {
                drawRect(brush, topLeft = Offset(r.left, r.top), size = Size(r.right - r.left, r.bottom - r.top), style = style)
            }
        }
        is Outline.Generic -> {
            // Any other outline shape falls back to drawing its path directly.
            if (style == null) drawPath(outline.path, brush) else drawPath(outline.path, brush, style = style)
        }
    }
}

/** 卡描边镜面高光：白 0.10 顶 → 0.03 底（暗色）。 */
@Composable
fun Modifier.cardGlowBorder(
    shape: Shape = KyShapes.card,
    width: Dp = 1.dp,
): Modifier {
    val dark = isDarkScheme()
    // 浅 0.70→0.25 / 深 0.10→0.03
    val top = if (dark) 0.10f else 0.70f
    val bot = if (dark) 0.03f else 0.25f
    val brush = Brush.verticalGradient(
        listOf(Color.White.copy(alpha = top), Color.White.copy(alpha = bot)),
    )
    return gradientBorder(width, brush, shape)
}
