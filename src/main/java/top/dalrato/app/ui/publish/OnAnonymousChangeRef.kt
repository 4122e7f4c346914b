/*
 * Passes each anonymous-toggle Boolean unchanged to the view model's onAnonymousChange.
 */
package top.dalrato.app.ui.publish

internal class OnAnonymousChangeRef(
    private val viewModel: PublishViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.onAnonymousChange(value)
    }
}
