/*
 * Passes the chosen audio URI unchanged to the view model's setAudio.
 */
package top.dalrato.app.ui.publish

import android.net.Uri

internal class SetAudioRef(
    private val viewModel: PublishViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        viewModel.setAudio(uri)
    }
}
