/*
 * Holds a tag's text color and its background color.
 */
package top.dalrato.app.ui.theme

import androidx.compose.ui.graphics.Color

data class TagStyle(
    val content: Color,
    val container: Color,
)
