/*
 * Uploads a single image as a one-part multipart POST and returns the decoded reply. upload checks
 * the size and the file-name extension, then posts to BASE_URL plus a relative path. A non-2xx
 * status becomes an ApiException carrying the server's error text, or a fallback with the HTTP
 * code. uploadAvatar and uploadCover first apply a tighter 15 MB cap, then reuse upload with their
 * own path and part name.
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
import top.dalrato.app.data.model.UploadImageResponse

class ImageUploader(
    private val okHttpClient: OkHttpClient,
) {
    // 上传场景单独放宽超时。
    private val client = okHttpClient.newBuilder()
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun upload(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        path: String = "api/upload/image",
        fieldName: String = "image",
    ): UploadImageResponse {
        // Throws IllegalArgumentException before any request: a file of exactly 20971520 bytes
        // passes, and one byte more fails.
        if (bytes.size > MAX_SIZE_BYTES) {
            throw IllegalArgumentException("图片不能超过 20MB")
        }
        // Only the end of the name is checked, ignoring case, so photo.JPEG passes while photo.gif
        // fails. The MIME type is sent as given.
        if (!isSupportedExtension(fileName)) {
            throw IllegalArgumentException("仅支持 jpg/png/webp/heic 格式")
        }

        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                fieldName,
                fileName,
                bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
            )
            .build()

        val request = Request.Builder()
            .url("$BASE_URL/$path")
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // If the body is not valid ApiErrorBody JSON, or its error is blank, the message
                // falls back to one carrying the status code.
                val message = runCatching {
                    appJson.decodeFromString<ApiErrorBody>(payload).error
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "上传失败（HTTP ${response.code}）"
                throw ApiException(message, response.code)
            }
            return appJson.decodeFromString<UploadImageResponse>(payload)
        }
    }

    fun uploadAvatar(fileName: String, mimeType: String, bytes: ByteArray): UploadImageResponse {
        if (bytes.size > MAX_AVATAR_BYTES) {
            throw IllegalArgumentException("头像不能超过 15MB")
        }
        return upload(fileName, mimeType, bytes, path = "api/upload/avatar", fieldName = "avatar")
    }

    fun uploadCover(fileName: String, mimeType: String, bytes: ByteArray): UploadImageResponse {
        if (bytes.size > MAX_COVER_BYTES) {
            throw IllegalArgumentException("封面上限 15MB")
        }
        return upload(fileName, mimeType, bytes, path = "api/upload/cover", fieldName = "cover")
    }

    private fun isSupportedExtension(fileName: String): Boolean {
        return SUPPORTED_EXTENSIONS.any { extension ->
            fileName.endsWith(extension, ignoreCase = true)
        }
    }

    companion object {
        private val SUPPORTED_EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".webp", ".heic")
        const val MAX_SIZE_BYTES = 20L * 1024L * 1024L
        const val MAX_AVATAR_BYTES = 15L * 1024L * 1024L
        const val MAX_COVER_BYTES = 15L * 1024L * 1024L
    }
}
