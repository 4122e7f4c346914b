/*
 * Fetches one kind of export as raw text: fetch checks the kind against SUPPORTED, runs a blocking
 * GET, and returns the response body on success or throws ApiException with the server's error
 * text or a status-code fallback.
 */
package top.dalrato.app.data.export

import okhttp3.OkHttpClient
import okhttp3.Request
import top.dalrato.app.core.net.ApiErrorBody
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.net.BASE_URL
import top.dalrato.app.core.net.appJson

/**
 * 数据导出仓库：调用 `GET /api/export/{kind}`。
 *
 * 注意：它与普通的 JSON 接口不同——这里需要直接读出响应体原文当成字符串返回。
 */
class DataExporter(private val okHttpClient: OkHttpClient) {

    /** kind 取 posts / favorites / comments 之一。 */
    fun fetch(kind: String): String {
        // An unsupported kind throws IllegalArgumentException before any request is sent.
        require(kind in SUPPORTED) { "不支持的导出类型：$kind" }
        val request = Request.Builder()
            .url("$BASE_URL/api/export/$kind")
            .get()
            .build()
        // execute blocks the calling thread, and use closes the response, so the body is read into
        // a string inside this block.
        okHttpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An empty or non-JSON error body decodes to null, so the message falls back to
                // one naming the HTTP status code.
                val apiError = runCatching {
                    appJson.decodeFromString(ApiErrorBody.serializer(), body)
                }.getOrNull()
                throw ApiException(
                    message = apiError?.error?.takeIf { it.isNotBlank() }
                        ?: "导出失败（HTTP ${response.code}）",
                    statusCode = response.code,
                )
            }
            return body
        }
    }

    companion object {
        val SUPPORTED = setOf("posts", "favorites", "comments")
    }
}
