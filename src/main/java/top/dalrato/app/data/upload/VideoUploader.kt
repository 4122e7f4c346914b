/*
 * Uploads a video's bytes over OkHttp, blocking the calling thread, and returns the decoded
 * VideoUploadResponse. upload checks the size and then either sends one multipart POST or runs a
 * chunked sequence. In the chunked sequence, init returns an upload id, chunk size, chunk count
 * and received indices, then each missing chunk is put, then complete returns the result. Every
 * request shares one long-timeout client, and any non-2xx reply becomes an ApiException via
 * apiError.
 */
package top.dalrato.app.data.upload

import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import top.dalrato.app.core.net.ApiErrorBody
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.net.BASE_URL
import top.dalrato.app.core.net.appJson

/** Video uploader that switches to chunked upload for files over 8MB. */
class VideoUploader(private val okHttpClient: OkHttpClient) {

    /**
     * Copy of the injected client with five-minute write and read timeouts; newBuilder shares the
     * original's connection pool.
     */
    private val client: OkHttpClient = okHttpClient.newBuilder()
        .writeTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    fun upload(fileName: String, mimeType: String, bytes: ByteArray): VideoUploadResponse {
        if (bytes.size > MAX_SIZE_BYTES) {
            throw IllegalArgumentException("视频不能超过 100MB")
        }

        // Exactly 8MB still goes direct; only larger arrays are chunked.
        return if (bytes.size > CHUNK_THRESHOLD_BYTES) {
            uploadChunked(fileName, mimeType, bytes)
        } else {
            uploadDirect(fileName, mimeType, bytes)
        }
    }

    private fun uploadDirect(fileName: String, mimeType: String, bytes: ByteArray): VideoUploadResponse {
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
            .build()

        val request = Request.Builder()
            .url("$BASE_URL/api/upload/video")
            .post(multipart)
            .build()

        // The body is read before the status check so apiError can parse the server's message.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw apiError(response.code, body)
            }
            return appJson.decodeFromString(body)
        }
    }

    private fun uploadChunked(fileName: String, mimeType: String, bytes: ByteArray): VideoUploadResponse {
        // Combines the name cut to 80 chars, the byte count and a hash of every byte boxed into a
        // list, capped at 200 chars; the same file always gives the same string.
        val fingerprint = "${fileName.take(80)}-${bytes.size}-${bytes.toList().hashCode()}".take(200)

        val initBody = appJson.encodeToString(
            ChunkInitRequest(fileName, bytes.size.toLong(), fingerprint, mimeType)
        ).toRequestBody("application/json".toMediaTypeOrNull())

        val initResponse = postJson("api/upload/video-chunk/init", initBody)
        val init = appJson.decodeFromString<ChunkInitResponse>(initResponse)

        // A chunk size of zero or less falls back to 4MB; totalChunks and received are used as the
        // server sent them.
        val chunkSize = if (init.chunkSize > 0) init.chunkSize else CHUNK_SIZE_BYTES
        val totalChunks = init.totalChunks
        val alreadyReceived = init.received.toHashSet()

        for (index in 0 until totalChunks) {
            // Indices reported as received are skipped, so only missing chunks are sent.
            if (index in alreadyReceived) continue

            // Example: 10MB with 4MB chunks gives index 2 the range 8MB to 10MB, a 2MB tail; an
            // index starting past the data ends the loop.
            val start = index * chunkSize
            val end = minOf(start + chunkSize, bytes.size)
            if (start >= bytes.size) break
            val chunk = bytes.copyOfRange(start, end)

            val chunkMultipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uploadId", init.uploadId)
                .addFormDataPart("index", index.toString())
                .addFormDataPart("chunk", "chunk_$index", chunk.toRequestBody(mimeType.toMediaTypeOrNull()))
                .build()

            val putRequest = Request.Builder()
                .url("$BASE_URL/api/upload/video-chunk/put")
                .post(chunkMultipart)
                .build()

            // A failed chunk throws, so later chunks and complete are never sent.
            client.newCall(putRequest).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw apiError(response.code, body)
                }
            }
        }

        val completeBody = appJson.encodeToString(
            ChunkCompleteRequest(init.uploadId)
        ).toRequestBody("application/json".toMediaTypeOrNull())

        val completeResponse = postJson("api/upload/video-chunk/complete", completeBody)
        return appJson.decodeFromString(completeResponse)
    }

    /**
     * Posts a prepared body to BASE_URL/path and returns the raw response text.
     */
    private fun postJson(path: String, body: RequestBody): String {
        val request = Request.Builder()
            .url("$BASE_URL/$path")
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw apiError(response.code, responseBody)
            }
            return responseBody
        }
    }

    /**
     * Prefers a non-blank error field from a JSON body; if parsing fails, the message carries the
     * HTTP code.
     */
    private fun apiError(code: Int, body: String): ApiException {
        val msg = runCatching { appJson.decodeFromString<ApiErrorBody>(body).error }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "上传失败（HTTP $code）"
        return ApiException(msg, code)
    }

    companion object {
        const val MAX_SIZE_BYTES = 100L * 1024 * 1024
        private const val CHUNK_THRESHOLD_BYTES = 8L * 1024 * 1024
        private const val CHUNK_SIZE_BYTES = 4 * 1024 * 1024
    }
}
