/*
 * A no-argument callback; each invoke calls sendCode on the held view model.
 */
package top.dalrato.app.ui.settings

/**
 * 对 BindContactViewModel.sendCode 的函数引用。
 */
internal class SendCodeReference(private val viewModel: BindContactViewModel) : () -> Unit {
    override fun invoke() = viewModel.sendCode()
}
