/*
 * Wraps the view model's removeLivePhoto call as a no-argument callback object.
 */
package top.dalrato.app.ui.publish

internal class RemoveLivePhotoRef(
    private val viewModel: PublishViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeLivePhoto()
    }
}
