package top.dalrato.app.ui.publish

import android.net.Uri
import top.dalrato.app.data.upload.AudioUploader
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile

/**
 * Audio is read raw, so its own MIME type and name are kept, capped at the audio uploader's 10 MB.
 */
internal suspend fun readAudioFile(reader: ImageBytesReader, uri: Uri): ImageFile =
    reader.readRaw(uri, AudioUploader.MAX_SIZE_BYTES)
