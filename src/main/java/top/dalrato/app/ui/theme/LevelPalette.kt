package top.dalrato.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 等级色（全局唯一映射，跨屏幕不变）。超出范围的等级取首/末档。 */
object LevelPalette {
    private val colors = listOf(
        Color(0xFF94A3B8), // L1 灰蓝
        Color(0xFF38BDF8), // L2 天蓝
        Color(0xFF3B82F6), // L3 蓝
        Color(0xFF8B5CF6), // L4 紫
        Color(0xFFF59E0B), // L5 琥珀
        Color(0xFFE11D48), // L6 红
    )

    /**
     * Level 1 maps to index 0. Zero or negative levels get the L1 colour, and levels 7 and up get
     * the L6 colour.
     */
    fun color(level: Int): Color = colors[(level - 1).coerceIn(0, colors.lastIndex)]
}
