package top.dalrato.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 分类色对：[content] 用作前景（文字/图标）；[container] 用作底色 */
data class CategoryStyle(val content: Color, val container: Color)
