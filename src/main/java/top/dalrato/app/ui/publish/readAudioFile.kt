package top.dalrato.app.ui.publish

import android.net.Uri
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile

/**
 * Audio goes through the image reader's read, with no explicit cap.
 */
internal suspend fun readAudioFile(reader: ImageBytesReader, uri: Uri): ImageFile = reader.read(uri)
