/*
 * Passes the raw tags text unchanged to the view model's onTagsChange.
 */
package top.dalrato.app.ui.publish

internal class OnTagsChangeRef(
    private val viewModel: PublishViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onTagsChange(value)
    }
}
