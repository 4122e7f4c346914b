/*
 * A no-argument callback that asks RegisterViewModel to send a code.
 */
package top.dalrato.app.ui.login

internal class SendCodeHandler(
    private val viewModel: RegisterViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendCode()
    }
}
