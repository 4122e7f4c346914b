package top.dalrato.app.core.net

import kotlinx.serialization.Serializable

/**
 * 非 2xx 响应体。Every field has a default, so a partial body still decodes.
 */
@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val code: String? = null,
    val missingFields: List<String>? = null,
    val banned: Boolean? = null,
    val banReason: String? = null,
    val banExpiresAt: String? = null,
)
