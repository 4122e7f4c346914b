package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 云端草稿接口请求体：
 * { id?: number, content?: string, isAnonymous: boolean, category: string, tags?: string }
 */
@Serializable
data class CloudDraftRequest(
    val id: Int? = null,
    val content: String? = null,
    val isAnonymous: Boolean = false,
    val category: String = "表白",
    val tags: String? = null
)
