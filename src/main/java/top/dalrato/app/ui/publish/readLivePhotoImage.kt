/*
 * Loads a live photo's still image via the standard read, unlike the raw-read video.
 */
package top.dalrato.app.ui.publish

import android.net.Uri
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile

internal suspend fun readLivePhotoImage(reader: ImageBytesReader, uri: Uri): ImageFile = reader.read(uri)
