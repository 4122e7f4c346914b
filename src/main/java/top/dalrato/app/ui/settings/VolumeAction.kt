/*
 * Passes each Float it receives, unchanged, to setVolume on the held MusicPlayerController.
 */
package top.dalrato.app.ui.settings

import top.dalrato.app.core.audio.MusicPlayerController

/** 音量回调（签名 (Float) -> Unit）。*/
internal class VolumeAction(
  private val receiver: MusicPlayerController,
) : (Float) -> Unit {
  override fun invoke(volume: Float) = receiver.setVolume(volume)
}
