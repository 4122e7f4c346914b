package top.dalrato.app.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import top.dalrato.app.core.net.ApiException

/**
 * 请求帖子页面，从页面内容中解析 slug 对应的 post id。
 */
class PostSlugResolver(private val okHttpClient: OkHttpClient) {

    suspend fun resolve(slug: String): Int = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://board.example/post/$slug")
            .get()
            .build()
        val html = okHttpClient.newCall(request).execute().use { response ->
            if (response.code == 404) {
                throw PostUnavailableException("帖子不存在")
            }
            if (!response.isSuccessful) {
                throw ApiException("打开帖子失败（HTTP ${response.code}）", response.code)
            }
            response.body?.string().orEmpty()
        }
        POST_ID_PATTERN.find(html)?.groupValues?.get(1)?.toIntOrNull()
            ?: throw ApiException("无法解析该帖子链接，请稍后重试", 0)
    }

    private companion object {
        val POST_ID_PATTERN = Regex("""\\"postId\\":(\d+)""")
    }
}
