/*
 * Plays a short side-to-side shake when the register state holds a quiz error.
 */
package top.dalrato.app.ui.login

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun shakeQuizError(
    uiState: RegisterUiState,
    shake: Animatable<Float, AnimationVector1D>
) {
    if (uiState.quizError != null) {
        // Three swings to 1 then -1, then back to 0: seven 55 ms tweens, 385 ms.
        repeat(3) {
            shake.animateTo(1f, tween(55))
            shake.animateTo(-1f, tween(55))
        }
        shake.animateTo(0f, tween(55))
    }
}
