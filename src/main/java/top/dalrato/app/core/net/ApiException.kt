package top.dalrato.app.core.net

/**
 * 统一网络异常。
 * @param message 用户可见中文提示
 * @param statusCode HTTP 状态码；网络不可用为 0
 * @param code 服务端错误码，如 PROFILE_INCOMPLETE
 * @param missingFields 缺失资料字段
 * @param banned 是否因封禁
 * @param banReason 封禁原因
 * @param banExpiresAt 封禁到期时间
 */
class ApiException(
    override val message: String,
    val statusCode: Int,
    val code: String? = null,
    val missingFields: List<String> = emptyList(),
    val banned: Boolean = false,
    val banReason: String? = null,
    val banExpiresAt: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {

    val isUnauthorized: Boolean get() = statusCode == 401
    val isNotFound: Boolean get() = statusCode == 404
    /**
     * Only the server error code is checked here, not statusCode.
     */
    val isProfileIncomplete: Boolean get() = code == "PROFILE_INCOMPLETE"
    /**
     * This is also true for failures that are neither HTTP nor IO, because toApiException gives
     * every non-HTTP failure status 0.
     */
    val isNetworkFailure: Boolean get() = statusCode == 0
}
