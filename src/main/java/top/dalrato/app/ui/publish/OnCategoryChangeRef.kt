/*
 * Passes the selected category id unchanged to the view model's onCategoryChange.
 */
package top.dalrato.app.ui.publish

internal class OnCategoryChangeRef(
    private val viewModel: PublishViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.onCategoryChange(id)
    }
}
