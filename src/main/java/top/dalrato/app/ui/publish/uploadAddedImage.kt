/*
 * Sends an added image's name, MIME type and bytes to the image uploader and returns its response.
 */
package top.dalrato.app.ui.publish

import top.dalrato.app.data.model.UploadImageResponse
import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.ImageUploader

internal suspend fun uploadAddedImage(uploader: ImageUploader, file: ImageFile): UploadImageResponse =
    uploader.upload(file.fileName, file.mimeType, file.bytes)
