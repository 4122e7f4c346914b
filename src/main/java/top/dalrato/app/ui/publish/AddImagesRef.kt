/*
 * Passes the picked image URIs, as one list, unchanged to the view model's addImages.
 */
package top.dalrato.app.ui.publish

import android.net.Uri

internal class AddImagesRef(
    private val viewModel: PublishViewModel,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        viewModel.addImages(uris)
    }
}
