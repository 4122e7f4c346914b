/*
 * Passes an image's clientId unchanged to the view model's retryImage.
 */
package top.dalrato.app.ui.publish

internal class RetryImageRef(
    private val viewModel: PublishViewModel,
) : (Long) -> Unit {
    override fun invoke(clientId: Long) {
        viewModel.retryImage(clientId)
    }
}
