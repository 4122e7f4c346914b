/*
 * Wraps one saved CloudDraft; draft is null when the payload omits it.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DraftSaveResponse(
    val draft: CloudDraft? = null,
)
