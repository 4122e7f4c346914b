/*
 * Turns a MotionProfile into Compose animation specs. The composable methods read the profile
 * through motionProfile() and derive springs and tweens from its damping, stiffness and durations.
 * The two springSpec overloads are not composable: one takes a profile explicitly and the other
 * uses fixed values. The composable ones can only be called from composable code.
 */
package top.dalrato.app.ui.theme

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import top.dalrato.app.core.prefs.MotionProfile

object KyMotion {
    @Composable
    fun springStandard(): SpringSpec<Float> {
        val p = motionProfile()
        return spring(p.springDamping, p.springStiffness)
    }

    @Composable
    fun springBouncy(): SpringSpec<Float> {
        // Example: a damping of 0.8 gives 0.55, while 0.6 would give 0.35 and is raised to 0.45. A
        // stiffness of 400 becomes 460.
        val p = motionProfile()
        // 低 springDamping = 高弹；公式：damping - 0.25f 邻域（最低钳 0.45）
        return spring((p.springDamping - 0.25f).coerceAtLeast(0.45f), p.springStiffness * 1.15f)
    }

    @Composable
    fun springSnappy(): SpringSpec<Float> {
        val p = motionProfile()
        // A damping of 1.0 is critical, so the spring does not overshoot, and 1.6 times the
        // stiffness makes it settle sooner.
        return spring(1.0f, p.springStiffness * 1.6f)
    }

    /** 按给定 [MotionProfile] 构造弹簧，无需 Composable 上下文。 */
    fun springSpec(profile: MotionProfile): SpringSpec<Float> =
        spring(profile.springDamping, profile.springStiffness)

    /** 固定参数弹簧：临界阻尼、刚度 400。 */
    fun springSpec(): SpringSpec<Float> = spring(1.0f, 400f)

    @Composable
    fun navDuration(): Int = motionProfile().navPushDurationMs

    @Composable
    fun fadeDuration(): Int = motionProfile().navFadeDurationMs

    @Composable
    fun tweenEmphasized(): TweenSpec<Float> =
        tween(motionProfile().navPushDurationMs, easing = KyEasing.emphasized)

    /**
     * This tween is generic in T, unlike tweenEmphasized, so it can animate values of any type.
     */
    @Composable
    fun <T> tweenStandard(): TweenSpec<T> =
        tween(motionProfile().navFadeDurationMs, easing = KyEasing.standard)
}
