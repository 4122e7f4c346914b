/*
 * Forwards each edited nickname string to RegisterViewModel.onNicknameChange, unchanged.
 */
package top.dalrato.app.ui.login

internal class NicknameChangeHandler(
    private val viewModel: RegisterViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNicknameChange(value)
    }
}
