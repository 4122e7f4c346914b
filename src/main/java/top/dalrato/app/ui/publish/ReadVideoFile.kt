package top.dalrato.app.ui.publish

import android.net.Uri
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.VideoUploader

/**
 * 从 URI 读取完整视频文件字节（[ImageBytesReader.readRaw]），不做压缩直接原样读取，
 * 上限 100 MiB。
 */
suspend fun readVideoFile(reader: ImageBytesReader, uri: Uri): ImageFile =
    reader.readRaw(uri, VideoUploader.MAX_SIZE_BYTES)
