package top.dalrato.app.ui.publish

import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.VideoUploadResponse
import top.dalrato.app.data.upload.VideoUploader

/**
 * 把读好的 [file] 上传到后端。
 */
suspend fun uploadVideo(uploader: VideoUploader, file: ImageFile): VideoUploadResponse =
    uploader.upload(
        file.fileName,
        file.mimeType,
        file.bytes,
    )
