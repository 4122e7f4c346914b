/*
 * Passes the chosen video URI unchanged to the view model's setVideo.
 */
package top.dalrato.app.ui.publish

import android.net.Uri

internal class SetVideoRef(
    private val viewModel: PublishViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        viewModel.setVideo(uri)
    }
}
