/*
 * Defines the app's fixed palette as top-level Color constants. Surfaces, semantic states, shimmer
 * and glass come in matching light and dark pairs, while the sky and medal colors stand alone.
 * Other theme code reads these constants directly, and BrandGradients builds its brushes from the
 * brand colors.
 */
package top.dalrato.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Primary and secondary are the two ends of BrandGradients.primaryH and primaryDiag, while accent
 * and heat each start one of its other gradients.
 */
val BrandPrimary = Color(0xFF6366F1)
val BrandSecondary = Color(0xFF8B5CF6)
val BrandAccent = Color(0xFF22D3EE)
val BrandHeat = Color(0xFFA855F7)

val BrandSky = Color(0xFF38BDF8)

/** 暗色模式品牌色 */
val BrandPrimaryDark = Color(0xFF818CF8)
val BrandSecondaryDark = Color(0xFFA78BFA)

// 浅色
val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)
val LightOnSurface = Color(0xFF0F172A)
val LightOnSurfaceVariant = Color(0xFF64748B)
val LightOutline = Color(0xFF94A3B8)
val LightOutlineVariant = Color(0xFFE2E8F0)

// 暗色
val DarkBackground = Color(0xFF070B14)
val DarkSurface = Color(0xFF101725)
val DarkSurfaceVariant = Color(0xFF1A2334)
val DarkOnSurface = Color(0xFFF1F5F9)
val DarkOnSurfaceVariant = Color(0xFFA9B4C6)
val DarkOutline = Color(0xFF3D4A63)
val DarkOutlineVariant = Color(0xFF253044)

// Semantic 浅暗分列
val ErrorLight = Color(0xFFDC2626)
val ErrorDark = Color(0xFFFF6B7A)
val SuccessLight = Color(0xFF059669)
val SuccessDark = Color(0xFF34D399)
val WarningLight = Color(0xFFD97706)
val WarningDark = Color(0xFFFBBF24)

/**
 * The dark shimmer highlight has the same value as DarkOutlineVariant.
 */
val ShimmerBaseLight = Color(0xFFE8EDF5)
val ShimmerHighlightLight = Color(0xFFF6F8FC)
val ShimmerBaseDark = Color(0xFF182134)
val ShimmerHighlightDark = Color(0xFF253044)

// 奖牌色（排行榜前三名）
val rankGold = Color(0xFFF5C542)
val rankSilver = Color(0xFFC3CBD6)
val rankBronze = Color(0xFFCE9155)

// ===== 玻璃材质配色 =====
val glassTintLight = Color(0xCCFFFFFF)         // 亮：白 80%
/**
 * In these glass colors the leading byte of the ARGB literal is alpha, so 0xC7 is 199 of 255,
 * about 78% opacity.
 */
val glassTintDark = Color(0xC7101725)          // 暗：深色表面 78%
val GlassHighlightLight = Color(0x59FFFFFF)    // 亮：白色高光 35%
val GlassHighlightDark = Color(0x2EFFFFFF)     // 暗：白色高光 18%
val glassBorderLight = Color(0x40FFFFFF)       // 亮：白色边框 25%
val glassBorderDark = Color(0x33FFFFFF)        // 暗：白色边框 20%
