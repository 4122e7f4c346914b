package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

// ========== 绑定发送验证码 ==========

@Serializable
data class SendBindCodeRequest(
    val type: String,
    val target: String,
)
