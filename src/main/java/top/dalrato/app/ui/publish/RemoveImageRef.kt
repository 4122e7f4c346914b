/*
 * Passes an image's clientId unchanged to the view model's removeImage.
 */
package top.dalrato.app.ui.publish

internal class RemoveImageRef(
    private val viewModel: PublishViewModel,
) : (Long) -> Unit {
    override fun invoke(clientId: Long) {
        viewModel.removeImage(clientId)
    }
}
