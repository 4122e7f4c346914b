/*
 * Holds the two end colors of an avatar gradient, as start and end.
 */
package top.dalrato.app.ui.theme

import androidx.compose.ui.graphics.Color

data class AvatarGradient(val start: Color, val end: Color)
