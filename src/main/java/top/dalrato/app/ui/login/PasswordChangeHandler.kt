/*
 * Forwards each edited password string to RegisterViewModel.onPasswordChange, unchanged.
 */
package top.dalrato.app.ui.login

internal class PasswordChangeHandler(
    private val viewModel: RegisterViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onPasswordChange(value)
    }
}
