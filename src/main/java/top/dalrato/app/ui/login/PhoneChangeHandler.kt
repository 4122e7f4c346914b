/*
 * Forwards each edited phone string to RegisterViewModel.onPhoneChange, unchanged.
 */
package top.dalrato.app.ui.login

internal class PhoneChangeHandler(
    private val viewModel: RegisterViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onPhoneChange(value)
    }
}
