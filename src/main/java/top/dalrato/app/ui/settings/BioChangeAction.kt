/*
 * Forwards each bio string it is invoked with, unchanged, to the view model's onBioChange.
 */
package top.dalrato.app.ui.settings

/** 签名变化回调（签名 (String) -> Unit）。*/
internal class BioChangeAction(
  private val receiver: EditProfileViewModel,
) : (String) -> Unit {
  override fun invoke(bio: String) = receiver.onBioChange(bio)
}
