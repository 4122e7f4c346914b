/*
 * Builds the shared brand Brush values from the colors in Color.kt. Each property has a getter, so
 * it creates a new Brush on every read. A function also builds a vertical white highlight whose
 * length comes from a fraction.
 */
package top.dalrato.app.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object BrandGradients {
    val primaryH: Brush
        get() = Brush.horizontalGradient(listOf(BrandPrimary, BrandSecondary))

    /**
     * An end offset of positive infinity makes Compose stretch the gradient to the bottom-right
     * corner of the area it fills, giving a diagonal sweep.
     */
    val primaryDiag: Brush
        get() = Brush.linearGradient(
            colors = listOf(BrandPrimary, BrandSecondary),
            start = Offset.Zero,
            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
        )

    val heat: Brush
        get() = Brush.horizontalGradient(listOf(BrandHeat, BrandSecondary))

    val accent: Brush
        get() = Brush.horizontalGradient(listOf(BrandAccent, BrandPrimary))

    val danger: Brush
        get() = Brush.horizontalGradient(listOf(Color(0xFFF87171), Color(0xFFDC2626)))

    /** 顶部白色高光（alpha→透明）；endFraction 按 1000px 换算为渐变终点 y。 */
    fun highlight(alpha: Float, endFraction: Float = 0.55f): Brush =
        Brush.verticalGradient(
            listOf(Color.White.copy(alpha = alpha), Color.Transparent),
            startY = 0f,
            endY = endFraction * 1000f,
        )
}
