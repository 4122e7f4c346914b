/*
 * Sends a batch of images for one class as a single multipart POST and returns the decoded server
 * reply. The request carries a classId field, an optional trimmed title and description, and one
 * part per ImageFile. A non-2xx status becomes an ApiException, using the server's error JSON when
 * it has one. The call blocks until the response arrives, so callers run it off the main thread.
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
import top.dalrato.app.data.model.GradUploadResponse

class GraduationUploader(
    private val okHttpClient: OkHttpClient,
) {
    /**
     * Built from the injected client, so it keeps that client's settings but allows 180-second
     * writes and reads for large batches.
     */
    private val client = okHttpClient.newBuilder()
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    fun upload(
        classId: Int,
        files: List<ImageFile>,
        title: String? = null,
        description: String? = null,
    ): GradUploadResponse {
        // Both checks throw IllegalArgumentException before any network work: 0 or 21 files are
        // rejected, and 1 to 20 pass.
        require(files.isNotEmpty()) { "请选择图片" }
        require(files.size <= MAX_FILES) { "一次最多上传 $MAX_FILES 个文件" }

        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("classId", classId.toString())
            .apply {
                // A title or description that is null or blank after trimming is left out of the
                // form.
                title?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    addFormDataPart("title", it)
                }
                description?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    addFormDataPart("description", it)
                }
            }

        // Every image reuses the part name files, so the server receives a repeated field in list
        // order.
        files.forEach { file ->
            body.addFormDataPart(
                "files",
                file.fileName,
                file.bytes.toRequestBody(file.mimeType.toMediaTypeOrNull()),
            )
        }

        val request = Request.Builder()
            .url("$BASE_URL/api/graduation/upload")
            .post(body.build())
            .build()

        client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching {
                    appJson.decodeFromString<ApiErrorBody>(payload).error
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: "上传失败（HTTP ${response.code}）"
                throw ApiException(message, response.code)
            }
            return appJson.decodeFromString<GradUploadResponse>(payload)
        }
    }

    companion object {
        const val MAX_FILES = 20
    }
}
