/*
 * Uploads a live photo's still image through the ordinary image uploader, apart from its video.
 */
package top.dalrato.app.ui.publish

import top.dalrato.app.data.model.UploadImageResponse
import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.ImageUploader

internal suspend fun uploadLivePhotoImage(uploader: ImageUploader, file: ImageFile): UploadImageResponse =
    uploader.upload(file.fileName, file.mimeType, file.bytes)
