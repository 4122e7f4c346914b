/*
 * Caches serializable values as one JSON file per key, each wrapped as {cachedAt, data}. write
 * stamps the current time and writes to a temp file that is then renamed into place. read parses
 * the wrapper back into an Entry, or yields null when the file is missing or unparsable. Both run
 * on the IO dispatcher and swallow exceptions.
 */
package top.dalrato.app.core.cache

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.File
import top.dalrato.app.core.net.ApiException

/**
 * JSON 文件磁盘缓存。
 *
 * 每个 key 一个 JSON 文件，包裹 `{cachedAt, data}`；损坏/缺失 → read 返回 null（可恢复）。
 */
class DiskCache(
    context: Context,
    private val json: Json,
) {
    private val dir = File(context.filesDir, "cache").apply { mkdirs() }

    private fun fileFor(key: String): File {
        val safe = key.map { if (it.isLetterOrDigit() || it == '_' || it == '-') it else '_' }.joinToString("")
        // Sanitizing can map distinct keys together, e.g. "a/b" and "a.b" both give "a_b"; the hex
        // hashCode suffix keeps their files apart unless the hashes collide.
        return File(dir, "${safe}_${Integer.toHexString(key.hashCode())}.json")
    }

    suspend fun <T> write(key: String, serializer: kotlinx.serialization.KSerializer<T>, value: T) =
        withContext(Dispatchers.IO) {
            runCatching {
                val wrapped = buildJsonObject {
                    put("cachedAt", System.currentTimeMillis())
                    // Encoding to a string and reparsing turns the value into a JsonElement that
                    // can be nested under data.
                    put("data", json.parseToJsonElement(json.encodeToString(serializer, value)))
                }
                val f = fileFor(key)
                val tmp = File(dir, f.name + ".tmp")
                tmp.writeText(wrapped.toString())
                if (!tmp.renameTo(f)) { tmp.delete(); f.writeText(wrapped.toString()) }
            }
            Unit
        }

    /** 读缓存；缺失/损坏返回 null。附带缓存写入时间。 */
    suspend fun <T> read(key: String, serializer: kotlinx.serialization.KSerializer<T>): Entry<T>? =
        withContext(Dispatchers.IO) {
            runCatching {
                val f = fileFor(key)
                if (!f.exists()) return@runCatching null
                val obj = json.parseToJsonElement(f.readText()).jsonObject
                val data = json.decodeFromString(serializer, obj.getValue("data").toString())
                // A missing cachedAt reads as 0.
                val at = obj["cachedAt"]?.jsonPrimitive?.long ?: 0L
                Entry(data, at)
            }.getOrNull()
        }

    data class Entry<T>(val data: T, val cachedAtEpochMs: Long)
}

/**
 * 可从离线缓存降级恢复的错误：网络异常 / 5xx。
 */
val ApiException.isOfflineRecoverable: Boolean get() = isNetworkFailure || statusCode >= 500
