/*
 * Loads an added image from its Uri through the reader's standard read.
 */
package top.dalrato.app.ui.publish

import android.net.Uri
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile

internal suspend fun readAddedImage(reader: ImageBytesReader, uri: Uri): ImageFile = reader.read(uri)
