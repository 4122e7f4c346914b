/*
 * Passes the live photo's image URI unchanged to the view model's setLivePhotoImage.
 */
package top.dalrato.app.ui.publish

import android.net.Uri

internal class SetLivePhotoImageRef(
    private val viewModel: PublishViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        viewModel.setLivePhotoImage(uri)
    }
}
