/*
 * A one-string callback that hands each value unchanged to the held view model's setTarget.
 */
package top.dalrato.app.ui.settings

/**
 * 对 BindContactViewModel.setTarget 的函数引用。
 */
internal class SetTargetReference(private val viewModel: BindContactViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setTarget(value)
}
