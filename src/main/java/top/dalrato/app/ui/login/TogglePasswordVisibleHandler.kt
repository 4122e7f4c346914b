/*
 * A no-argument callback that calls RegisterViewModel.togglePasswordVisible when invoked.
 */
package top.dalrato.app.ui.login

internal class TogglePasswordVisibleHandler(
    private val viewModel: RegisterViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePasswordVisible()
    }
}
