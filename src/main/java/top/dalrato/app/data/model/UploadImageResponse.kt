package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 上传图片接口响应：[url] 为图片地址，[previewUrl] 为预览图地址（若有）。
 */
@Serializable
data class UploadImageResponse(
    val url: String = "",
    val previewUrl: String? = null
)
