/*
 * Forwards each edited email string from the UI to RegisterViewModel.onEmailChange.
 */
package top.dalrato.app.ui.login

internal class EmailChangeHandler(
    private val viewModel: RegisterViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onEmailChange(value)
    }
}
