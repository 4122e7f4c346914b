package top.dalrato.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Same no-op result as FullscreenDisposeNoOp1; nothing is undone on dispose.
 */
internal class FullscreenDisposeNoOp2 : DisposableEffectResult {
    override fun dispose() = Unit
}
