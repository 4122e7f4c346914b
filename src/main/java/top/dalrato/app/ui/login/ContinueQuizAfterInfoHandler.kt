/*
 * A no-argument callback that calls RegisterViewModel.continueQuizAfterInfo when invoked.
 */
package top.dalrato.app.ui.login

internal class ContinueQuizAfterInfoHandler(
    private val viewModel: RegisterViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.continueQuizAfterInfo()
    }
}
