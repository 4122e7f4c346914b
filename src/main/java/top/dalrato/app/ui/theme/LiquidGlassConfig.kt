/*
 * Holds the numeric tuning for each liquid-glass preset: a GlassPreset goes into
 * LiquidGlassConfig.of, which returns fixed values for light and dark tint alpha, blur,
 * refraction, rim light, bezel width and saturation. Each call builds a new instance from
 * constants, and no state is shared.
 */
package top.dalrato.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import top.dalrato.app.core.prefs.GlassPreset

/**
 * 液态玻璃各档的数值调参。
 */
data class LiquidGlassConfig(
    val tintAlphaLight: Float,  // 液态填充透明度（亮色）——低=透出背景、像玻璃；高=偏实体
    val tintAlphaDark: Float,   // 液态填充透明度（深色）
    val blurRadius: Dp,         // 虚化半径
    val refraction: Dp,         // 边缘折射强度（0=不折射）
    val rimLight: Float,        // 边缘高光强度 0..1
    val bezel: Dp,              // 边缘高光圈带宽度（越大圈越宽）
    val saturation: Float,      // 背景饱和度倍率（>1 = 增强）
) {
    companion object {
        /**
         * The when has no else branch, so it must cover every GlassPreset, and a new preset needs
         * its own branch here before this compiles; for example, CRYSTAL gives tint 0.22 in light
         * and 0.28 in dark with a 24.dp blur.
         */
        fun of(preset: GlassPreset): LiquidGlassConfig = when (preset) {
            // REFRACTIVE：低透明度让背景透出 + 较强虚化与折射，边光最强。
            GlassPreset.REFRACTIVE -> LiquidGlassConfig(
                tintAlphaLight = 0.34f,
                tintAlphaDark = 0.38f,
                blurRadius = 32.dp,
                refraction = 10.dp,
                rimLight = 1.0f,
                bezel = 16.dp,
                saturation = 1.25f,
            )
            // SOFT：填充更实（0.62）+ 边光淡、不折射，靠最大虚化做雾面。
            GlassPreset.SOFT -> LiquidGlassConfig(
                tintAlphaLight = 0.62f,
                tintAlphaDark = 0.60f,
                blurRadius = 34.dp,
                refraction = 0.dp,
                rimLight = 0.6f,
                bezel = 18.dp,
                saturation = 1.08f,
            )
            // CRYSTAL：最通透（0.22）+ 折射，虚化最小、饱和度最高。
            GlassPreset.CRYSTAL -> LiquidGlassConfig(
                tintAlphaLight = 0.22f,
                tintAlphaDark = 0.28f,
                blurRadius = 24.dp,
                refraction = 7.dp,
                rimLight = 0.9f,
                bezel = 12.dp,
                saturation = 1.30f,
            )
        }
    }
}
