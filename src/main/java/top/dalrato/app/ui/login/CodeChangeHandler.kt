/*
 * Forwards each edited code string from the UI to RegisterViewModel.onCodeChange.
 */
package top.dalrato.app.ui.login

internal class CodeChangeHandler(
    private val viewModel: RegisterViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onCodeChange(value)
    }
}
