/*
 * Calling this no-argument function makes the held view model run retryLoad.
 */
package top.dalrato.app.ui.settings

/** 重试加载（签名 () -> Unit 等价内部方法引用）。*/
internal class RetryLoadAction(
  private val receiver: EditProfileViewModel,
) : () -> Unit {
  override fun invoke() = receiver.retryLoad()
}
