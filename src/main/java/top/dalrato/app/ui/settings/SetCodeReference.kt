/*
 * A one-string callback; each invoke passes its value unchanged to setCode.
 */
package top.dalrato.app.ui.settings

/**
 * 对 BindContactViewModel.setCode 的函数引用。
 */
internal class SetCodeReference(private val viewModel: BindContactViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setCode(value)
}
