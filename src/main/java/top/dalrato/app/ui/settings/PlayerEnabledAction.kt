/*
 * Each invocation passes its Boolean straight to setPlayerEnabled on the held
 * MusicPlayerController, so a toggle can call it.
 */
package top.dalrato.app.ui.settings

import top.dalrato.app.core.audio.MusicPlayerController

/** toggle 回调（签名 (Boolean) -> Unit 等价内部方法引用）。*/
internal class PlayerEnabledAction(
  private val receiver: MusicPlayerController,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = receiver.setPlayerEnabled(enabled)
}
