/*
 * Releases the held ExoPlayer when the effect is disposed; a null player makes disposal a no-op.
 */
package top.dalrato.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseEffect(
    private val player: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        player?.release()
    }
}
