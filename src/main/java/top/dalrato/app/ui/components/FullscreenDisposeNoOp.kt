/*
 * A dispose result whose dispose does nothing, for effects needing no cleanup.
 */
package top.dalrato.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class FullscreenDisposeNoOp : DisposableEffectResult {
    override fun dispose() = Unit
}
