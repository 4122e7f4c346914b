/*
 * Wraps the view model's backToEditing call as a no-argument callback object.
 */
package top.dalrato.app.ui.publish

internal class BackToEditingRef(
    private val viewModel: PublishViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backToEditing()
    }
}
