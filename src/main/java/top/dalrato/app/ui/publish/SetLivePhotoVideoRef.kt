/*
 * Passes the live photo's video URI unchanged to the view model's setLivePhotoVideo.
 */
package top.dalrato.app.ui.publish

import android.net.Uri

internal class SetLivePhotoVideoRef(
    private val viewModel: PublishViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        viewModel.setLivePhotoVideo(uri)
    }
}
