/*
 * Wraps the view model's submit call as a no-argument callback object.
 */
package top.dalrato.app.ui.publish

internal class SubmitRef(
    private val viewModel: PublishViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
