/*
 * Serializable uploader details; nickname and avatar may be null or missing.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GradUploader(
    val nickname: String? = null,
    val avatar: String? = null
)
