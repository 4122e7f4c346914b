/*
 * Wraps the view model's dismissError call as a no-argument callback object.
 */
package top.dalrato.app.ui.publish

internal class DismissErrorRef(
    private val viewModel: PublishViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
