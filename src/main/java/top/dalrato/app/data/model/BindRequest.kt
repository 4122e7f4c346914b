/*
 * Serializable request holding three strings (type, target, code), all required when decoded.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
/** 绑定请求 */
data class BindRequest(
    val type: String,
    val target: String,
    val code: String
)
