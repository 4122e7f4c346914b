package top.dalrato.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * 形状 token：
 * - card / sheet / media / bar：使用 SmoothCornerShape 的"高平滑连续曲率"（= iOS squircle，Figma 术语：
 *   corner smoothing），边角从直线到圆弧的过渡比标准圆角柔和。
 * - chip：胶囊（全圆角）。
 */
object KyShapes {
    val card: SmoothCornerShape = SmoothCornerShape(22.dp)
    val sheet: SmoothCornerShape = SmoothCornerShape(28.dp)
    /**
     * 999.dp is more than half of any chip's height, and Compose clamps corner size to half the
     * shorter side, so chips render as full capsules.
     */
    val chip: RoundedCornerShape = RoundedCornerShape(999.dp)
    val media: SmoothCornerShape = SmoothCornerShape(16.dp)
    val bar: SmoothCornerShape = SmoothCornerShape(30.dp)
}
