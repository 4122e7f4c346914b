/*
 * Serializable holder of related posts; a missing posts field decodes as an empty list.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RelatedPostsResponse(
    val posts: List<RelatedPost> = emptyList(),
)
