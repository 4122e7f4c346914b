/*
 * A Compose Shape that converts the dp radius to pixels, caps it, and draws the continuous-corner
 * path from superRoundRectPath.
 */
package top.dalrato.app.ui.theme

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

class SmoothCornerShape(private val cornerRadius: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // 把圆角 dp 换算到像素并夹紧到半边长度
        val rPx = with(density) { cornerRadius.toPx() }.coerceAtMost(size.minDimension / 2f)
        // Radii of half a pixel or less draw as a plain rectangle and skip path building.
        if (rPx <= 0.5f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))
        return Outline.Generic(superRoundRectPath(size.width, size.height, rPx))
    }
}
