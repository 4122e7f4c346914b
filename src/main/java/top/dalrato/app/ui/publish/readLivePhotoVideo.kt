package top.dalrato.app.ui.publish

import android.net.Uri
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.VideoUploader

// Reads the video as raw bytes, capped at 100 MiB.
internal suspend fun readLivePhotoVideo(reader: ImageBytesReader, uri: Uri): ImageFile =
    reader.readRaw(uri, VideoUploader.MAX_SIZE_BYTES)
