package top.dalrato.app.ui.publish

import top.dalrato.app.data.model.UploadImageResponse
import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.ImageUploader

/**
 * This is the same upload call as for a newly added image.
 */
internal suspend fun uploadRetriedImage(uploader: ImageUploader, file: ImageFile): UploadImageResponse =
    uploader.upload(file.fileName, file.mimeType, file.bytes)
