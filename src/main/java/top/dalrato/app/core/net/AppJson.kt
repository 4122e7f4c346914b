/*
 * Defines the Json instance used by ApiClient's Retrofit converter.
 */
package top.dalrato.app.core.net

import kotlinx.serialization.json.Json

/**
 * 全局共享的 Json：忽略未知字段；请求体里等于默认值的字段也照常发送（如 MarkAllReadRequest.action）。
 */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
