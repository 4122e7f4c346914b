/*
 * Wraps the view model's dismissDraftRestored call as a no-argument callback object.
 */
package top.dalrato.app.ui.publish

internal class DismissDraftRestoredRef(
    private val viewModel: PublishViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDraftRestored()
    }
}
