/*
 * Turns server media paths into absolute URLs on the fixed base URL, and maps original post and
 * preview upload paths to their watermarked counterparts.
 */
package top.dalrato.app.core.net

private const val BASE_HOST = "app.example"
const val BASE_URL: String = "https://app.example"

fun resolveMediaUrl(path: String?): String? {
    if (path.isNullOrBlank()) return null
    val value = path.trim()
    // Absolute URLs are returned trimmed but otherwise unchanged, whatever the scheme's letter
    // case.
    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
        return value
    }
    // A path such as "uploads/a.jpg" gets a leading slash and becomes BASE_URL + "/uploads/a.jpg".
    val relative = if (value.startsWith("/")) value else "/$value"
    return "$BASE_URL$relative"
}

fun mediaHost(): String = BASE_HOST

/**
 * 把原始帖子/预览图路径转成对应的水印版 URL:
 *  - /uploads/posts/... → /uploads/watermarked/posts/...
 *  - /uploads/previews/... → /uploads/watermarked/previews/...
 * 其他路径返回 null。
 */
fun toWatermarkedUrl(path: String): String? {
    if (path.isBlank()) return null
    // The path is not trimmed, so leading spaces make both prefixes fail and the result is null.
    val wm = when {
        path.startsWith("/uploads/posts/") -> {
            path.replaceFirst("/uploads/posts/", "/uploads/watermarked/posts/")
        }
        path.startsWith("/uploads/previews/") -> {
            path.replaceFirst("/uploads/previews/", "/uploads/watermarked/previews/")
        }
        else -> return null
    }
    // The rewritten path goes through resolveMediaUrl, so a non-null result is always an absolute
    // URL.
    return resolveMediaUrl(wm)
}
