/*
 * Provides the effects tier and the motion profile as static composition locals that fall back to
 * BALANCED when nothing provides them, plus composable accessors.
 */
package top.dalrato.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView

import top.dalrato.app.core.prefs.EffectsTier
import top.dalrato.app.core.prefs.MotionProfile
import top.dalrato.app.core.prefs.MotionProfiles

/**
 * 当前生效的特效档位（默认 BALANCED）。
 */
val LocalEffectsTier = staticCompositionLocalOf { EffectsTier.BALANCED }

/** 当前动效档整包（默认 BALANCED）。 */
val LocalMotionProfile = staticCompositionLocalOf { MotionProfiles.BALANCED }

/** 取当前动效档。 */
@Composable
fun motionProfile(): MotionProfile = LocalMotionProfile.current

/** 在 Composable 内取绑定当前 View 的触觉反馈门面。 */
@Composable
fun rememberKyHaptics(): KyHaptics {
    // This is not remembered, so each call builds a new KyHaptics around the hosting View.
    return KyHaptics(LocalView.current)
}
