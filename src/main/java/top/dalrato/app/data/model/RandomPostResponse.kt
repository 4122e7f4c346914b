/*
 * Wraps one optional post, and a payload without it decodes with post set to null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RandomPostResponse(
    val post: Post? = null,
)
