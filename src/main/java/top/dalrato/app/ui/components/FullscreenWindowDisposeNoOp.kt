package top.dalrato.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Same no-op result as FullscreenDisposeNoOp, for the fullscreen window settings; nothing is
 * undone on dispose.
 */
internal class FullscreenWindowDisposeNoOp : DisposableEffectResult {
    override fun dispose() = Unit
}
