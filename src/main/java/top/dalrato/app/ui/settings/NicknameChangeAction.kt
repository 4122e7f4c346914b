/*
 * Adapts an EditProfileViewModel into a function that passes nickname edits to onNicknameChange.
 */
package top.dalrato.app.ui.settings

/** 昵称变化回调（签名 (String) -> Unit）。*/
internal class NicknameChangeAction(
  private val receiver: EditProfileViewModel,
) : (String) -> Unit {
  override fun invoke(nickname: String) = receiver.onNicknameChange(nickname)
}
