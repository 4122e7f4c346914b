package top.dalrato.app.ui.publish

import top.dalrato.app.data.upload.AudioUploadResponse
import top.dalrato.app.data.upload.AudioUploader

/**
 * 把刚录制的语音上传到后端，固定用 `voice_<时间>.m4a` + `audio/mp4`。
 */
suspend fun uploadRecordedAudio(uploader: AudioUploader, bytes: ByteArray): AudioUploadResponse =
    uploader.upload(
        "voice_${System.currentTimeMillis()}.m4a",
        "audio/mp4",
        bytes,
    )
