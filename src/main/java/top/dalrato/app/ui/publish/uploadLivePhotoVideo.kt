/*
 * Uploads a live photo's video through the video uploader rather than the image uploader,
 * returning its response.
 */
package top.dalrato.app.ui.publish

import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.VideoUploadResponse
import top.dalrato.app.data.upload.VideoUploader

internal suspend fun uploadLivePhotoVideo(uploader: VideoUploader, file: ImageFile): VideoUploadResponse =
    uploader.upload(file.fileName, file.mimeType, file.bytes)
