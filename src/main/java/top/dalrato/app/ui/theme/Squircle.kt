/*
 * Builds a closed path, clockwise on screen, from four straight edges and four superellipse
 * corners. Each corner is 16 line segments.
 */
package top.dalrato.app.ui.theme

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

private const val CORNER_SEGMENTS = 16

/** 按 corner 半径在 [n=2, n=2.9] 间线性插值超椭圆指数。*/
private fun superellipseExponent(radius: Float, minDim: Float): Float {
    // t is the radius as a fraction of half the shorter side. Half the side gives n = 2.9, and a
    // quarter gives n = 2.45.
    val t = (radius / (minDim * 0.5f)).coerceIn(0f, 1f)
    return 2f + 0.9f * t
}

/** 连续角矩形路径：四段直边与四条超椭圆弧（折线近似）拼成。*/
fun superRoundRectPath(width: Float, height: Float, radius: Float): Path {
    val n = superellipseExponent(radius, minOf(width, height)).toDouble()
    val step = (PI / 2) / CORNER_SEGMENTS
    val expo = 2.0 / n
    val r = radius

    return Path().apply {
        moveTo(r, 0f)
        lineTo(width - r, 0f)
        // Each arc starts at the path's current point and ends where the next edge begins. This
        // one runs from (width - r, 0) to (width, r).
        appendSuperArc(width - r, r, 1f, -1f, PI / 2, 0.0, step, expo, r)
        lineTo(width, height - r)
        appendSuperArc(width - r, height - r, 1f, 1f, 0.0, PI / 2, step, expo, r)
        lineTo(r, height)
        appendSuperArc(r, height - r, -1f, 1f, PI / 2, 0.0, step, expo, r)
        lineTo(0f, r)
        appendSuperArc(r, r, -1f, -1f, 0.0, PI / 2, step, expo, r)
        close()
    }
}

private fun Path.appendSuperArc(
    cx: Float, cy: Float,
    sx: Float, sy: Float,
    startT: Double, endT: Double,
    step: Double, expo: Double, r: Float,
) {
    val dir = if (endT >= startT) 1 else -1
    var t = startT
    repeat(CORNER_SEGMENTS) {
        // Stepping before drawing avoids repeating the start point. abs and signOrZero keep pow
        // away from negative bases.
        t += dir * step
        val c = cos(t)
        val sn = sin(t)
        val x = cx + sx * r * signOrZero(c) * abs(c).pow(expo)
        val y = cy + sy * r * signOrZero(sn) * abs(sn).pow(expo)
        lineTo(x.toFloat(), y.toFloat())
    }
}

private fun signOrZero(v: Double) = if (v > 0) 1f else if (v < 0) -1f else 0f
