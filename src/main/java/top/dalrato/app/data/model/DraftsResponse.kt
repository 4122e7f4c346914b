/*
 * Wraps a list of CloudDraft; a missing drafts key decodes as an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DraftsResponse(
    val drafts: List<CloudDraft> = emptyList(),
)
