/*
 * Holds three cubic-bezier easing curves for animations; KyMotion's tweens use emphasized and
 * standard.
 */
package top.dalrato.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

object KyEasing {
    val emphasized = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

    val standard = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

    val decelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
}
