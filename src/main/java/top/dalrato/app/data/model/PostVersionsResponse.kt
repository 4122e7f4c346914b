/*
 * Wraps post versions; a missing key decodes to an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PostVersionsResponse(
    val versions: List<PostVersionItem> = emptyList(),
)
