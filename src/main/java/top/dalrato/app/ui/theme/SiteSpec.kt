/*
 * Maps ids, category names and tag strings to fixed colors, and gives container and content pairs
 * for badges. Table lookups are deterministic, so the same input always gets the same color. When
 * isDarkScheme() is true, each composable swaps the light container for a translucent copy of the
 * content color.
 */
package top.dalrato.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * avatarGradient indexes this list with floorMod, so id -1 maps to index 5 and id 7 maps to index
 * 1. Changing the list length reassigns the colors of existing ids.
 */
private val AVATAR_GRADIENTS: List<AvatarGradient> = listOf(
    AvatarGradient(Color(0xFF818CF8), Color(0xFF8B5CF6)),
    AvatarGradient(Color(0xFFA78BFA), Color(0xFFA855F7)),
    AvatarGradient(Color(0xFF38BDF8), Color(0xFF6366F1)),
    AvatarGradient(Color(0xFFFBBF24), Color(0xFFF97316)),
    AvatarGradient(Color(0xFF34D399), Color(0xFF14B8A6)),
    AvatarGradient(Color(0xFFC084FC), Color(0xFF6366F1)),
)

/** 按 id 取稳定的渐变索引 */
fun avatarGradient(id: Int): AvatarGradient =
    AVATAR_GRADIENTS[Math.floorMod(id, AVATAR_GRADIENTS.size)]

/** 头像可在 Box 上用 .background 铺满，也可用作 Brush 填充形状 */
fun avatarBrush(id: Int): Brush =
    Brush.linearGradient(colors = listOf(avatarGradient(id).start, avatarGradient(id).end))

/**
 * Keys must match category strings exactly. The "其他" entry must stay, because categoryStyle falls
 * back to it with getValue, which throws if the key is absent.
 */
private val CATEGORY_CONFIG: Map<String, CategoryStyle> = mapOf(
    "表白" to CategoryStyle(Color(0xFFDB2777), Color(0xFFFDF2F8)),
    "吐槽" to CategoryStyle(Color(0xFFD97706), Color(0xFFFFFBEB)),
    "寻人" to CategoryStyle(Color(0xFF0284C7), Color(0xFFF0F9FF)),
    "校园" to CategoryStyle(Color(0xFF059669), Color(0xFFECFDF5)),
    "学习" to CategoryStyle(Color(0xFF4F46E5), Color(0xFFEEF2FF)),
    "问答" to CategoryStyle(Color(0xFF0891B2), Color(0xFFECFEFF)),
    "其他" to CategoryStyle(Color(0xFF475569), Color(0xFFF1F5F9)),
)

/** 亮模式取固定配色；暗模式把底色换成分类色的极淡版本 */
@Composable
fun categoryStyle(category: String): CategoryStyle {
    val base = CATEGORY_CONFIG[category] ?: CATEGORY_CONFIG.getValue("其他")
    // In dark mode only the container changes, to the content color at 16% alpha.
    return if (isDarkScheme()) base.copy(container = base.content.copy(alpha = 0.16f)) else base
}

private val TAG_COLORS: List<Color> = listOf(
    Color(0xFFDB2777),
    Color(0xFFD97706),
    Color(0xFF0284C7),
    Color(0xFF059669),
    Color(0xFF7C3AED),
    Color(0xFF0891B2),
    Color(0xFFEA580C),
    Color(0xFFE11D48),
)

/** 纯函数 hash：同一 tag 永远映射到同一颜色 */
@Composable
fun tagStyle(tag: String): TagStyle {
    // The loop computes hash * 31 + code for each character and wraps on Int overflow. floorMod
    // keeps the index in 0..7. For "a", the hash is 97, which gives index 1 and 0xFFD97706.
    var hash = 0
    for (c in tag) {
        hash = (hash shl 5) - hash + c.code
    }
    val color = TAG_COLORS[Math.floorMod(hash, TAG_COLORS.size)]
    return if (isDarkScheme()) TagStyle(color, color.copy(alpha = 0.16f))
    else TagStyle(color, color.copy(alpha = 0.08f))
}

/** 各徽章在亮/暗模式下的容器+文字配色 */
@Composable
fun badgeColors(containerLight: Color, content: Color): Pair<Color, Color> =
    if (isDarkScheme()) content.copy(alpha = 0.18f) to content
    else containerLight to content

/**
 * These helpers differ only in their two colors. In dark mode the container becomes the content
 * color at 18% alpha.
 */
@Composable
fun pinnedBadgeColors(): Pair<Color, Color> = badgeColors(Color(0xFFEEF2FF), Color(0xFF4F46E5))

@Composable
fun essenceBadgeColors(): Pair<Color, Color> = badgeColors(Color(0xFFFFFBEB), Color(0xFFD97706))

@Composable
fun vipBadgeColors(): Pair<Color, Color> = badgeColors(Color(0xFFFEF9C3), Color(0xFFA16207))

@Composable
fun verifiedBadgeColors(): Pair<Color, Color> = badgeColors(Color(0xFFECFDF5), Color(0xFF059669))

@Composable
fun adminBadgeColors(): Pair<Color, Color> = badgeColors(Color(0xFFEFF6FF), Color(0xFF2563EB))
