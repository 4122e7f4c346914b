/*
 * Passes each edited content string unchanged to the view model's onContentChange.
 */
package top.dalrato.app.ui.publish

internal class OnContentChangeRef(
    private val viewModel: PublishViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onContentChange(value)
    }
}
