/*
 * Tracks one image's upload, from its local uri to a url.
 */
package top.dalrato.app.ui.publish

import android.net.Uri

data class PendingImage(
    val id: Long,
    val uri: Uri,
    val url: String? = null,
    val previewUrl: String? = null,
    val isUploading: Boolean = true,
    val error: String? = null,
) {
    /**
     * True only after uploading ends with a non-blank url.
     */
    val isReady: Boolean
        get() = !isUploading && !url.isNullOrBlank()
}
