/*
 * Wraps the view model's removeAudio call as a no-argument callback object.
 */
package top.dalrato.app.ui.publish

internal class RemoveAudioRef(
    private val viewModel: PublishViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeAudio()
    }
}
