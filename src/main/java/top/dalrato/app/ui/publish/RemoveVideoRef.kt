/*
 * Wraps the view model's removeVideo call as a no-argument callback object.
 */
package top.dalrato.app.ui.publish

internal class RemoveVideoRef(
    private val viewModel: PublishViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeVideo()
    }
}
