/*
 * Serializable request body holding keywords, a tone defaulting to "sincere", and an optional
 * category.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AssistWriteRequest(
    val keywords: String,
    val tone: String = "sincere",
    val category: String? = null
)
