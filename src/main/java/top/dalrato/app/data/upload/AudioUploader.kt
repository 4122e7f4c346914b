/*
 * Posts one audio file as a multipart form field and decodes the JSON reply. Oversize input is
 * rejected before any request is built, and non-2xx replies become ApiException, using the body's
 * error text when it parses and isn't blank.
 */
package top.dalrato.app.data.upload

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import top.dalrato.app.core.net.ApiErrorBody
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.net.BASE_URL
import top.dalrato.app.core.net.appJson

/**
 * multipart 上传音频文件到后端。后端返回 { url, duration, waveform }。
 */
class AudioUploader(private val okHttpClient: OkHttpClient) {

    /**
     * Derived from the given client but with 120-second write and read limits, so large uploads
     * have longer to finish.
     */
    private val client = okHttpClient.newBuilder()
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun upload(fileName: String, mimeType: String, bytes: ByteArray): AudioUploadResponse {
        // The limit is inclusive: 10,485,760 bytes pass, and one more byte throws
        // IllegalArgumentException.
        require(bytes.size <= MAX_SIZE_BYTES) { "语音不能超过 10MB" }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "audio", fileName,
                bytes.toRequestBody(mimeType.toMediaTypeOrNull())
            )
            .build()
        val request = Request.Builder()
            .url("$BASE_URL/api/upload/audio")
            .post(body)
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // An unparseable or blank error body falls back to a message carrying the status
                // code, such as HTTP 500.
                val message = runCatching {
                    appJson.decodeFromString(ApiErrorBody.serializer(), text).error
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "上传失败（HTTP ${resp.code}）"
                throw ApiException(statusCode = resp.code, message = message)
            }
            return appJson.decodeFromString(AudioUploadResponse.serializer(), text)
        }
    }

    companion object {
        const val MAX_SIZE_BYTES = 10L * 1024L * 1024L
    }
}
