/*
 * Passes an audio file's name, MIME type and bytes to the audio uploader and returns its response.
 */
package top.dalrato.app.ui.publish

import top.dalrato.app.data.upload.AudioUploadResponse
import top.dalrato.app.data.upload.AudioUploader
import top.dalrato.app.data.upload.ImageFile

internal suspend fun uploadAudioFile(uploader: AudioUploader, file: ImageFile): AudioUploadResponse =
    uploader.upload(file.fileName, file.mimeType, file.bytes)
