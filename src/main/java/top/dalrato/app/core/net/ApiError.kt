/*
 * Maps network-call failures onto ApiException. apiCall runs a suspend block and passes every
 * non-cancellation throwable to toApiException. That function decodes the JSON error body of HTTP
 * errors and uses fixed messages for other failures.
 */
package top.dalrato.app.core.net

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * 把任意异常转换为 [ApiException]。
 * HttpException -> 解析非 2xx body；IOException -> 统一网络提示；其它 -> 通用提示。
 */
fun Throwable.toApiException(json: Json): ApiException {
    if (this is ApiException) return this
    if (this is HttpException) {
        val code = code()
        // If reading the error body throws, raw becomes null and the status-code fallback message
        // is used.
        val raw = try {
            response()?.errorBody()?.string()
        } catch (_: Throwable) {
            null
        }
        val body = raw?.takeIf { it.isNotBlank() }?.let {
            // Bodies that are not valid ApiErrorBody JSON decode to null; e.g. an HTML 502 page
            // yields "请求失败（HTTP 502）".
            runCatching { json.decodeFromString(ApiErrorBody.serializer(), it) }.getOrNull()
        }
        val msg = body?.error?.takeIf { it.isNotBlank() } ?: "请求失败（HTTP $code）"
        return ApiException(
            message = msg,
            statusCode = code,
            code = body?.code,
            missingFields = body?.missingFields ?: emptyList(),
            banned = body?.banned ?: false,
            banReason = body?.banReason,
            banExpiresAt = body?.banExpiresAt,
            cause = this,
        )
    }
    if (this is IOException) {
        return ApiException(message = "网络连接失败，请检查网络后重试", statusCode = 0, cause = this)
    }
    return ApiException(message = message?.takeIf { it.isNotBlank() } ?: "请求失败，请稍后重试", statusCode = 0, cause = this)
}

/**
 * 统一执行网络调用并把异常映射为 [ApiException]。
 * 协程取消（CancellationException）必须原样上抛，不能被吞。
 */
suspend fun <T> apiCall(json: Json, block: suspend () -> T): T {
    return try {
        block()
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (t: Throwable) {
        throw t.toApiException(json)
    }
}
