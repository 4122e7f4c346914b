package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 注册请求。method 为 email 时填 email，为 phone 时填 phone。
 */
@Serializable
data class RegisterRequest(
    val method: String,
    val email: String? = null,
    val phone: String? = null,
    val password: String,
    val nickname: String,
    val grade: String,
    val code: String
)
