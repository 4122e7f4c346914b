/*
 * Serializable result of a follow action, where any field missing from the input decodes to its
 * default.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FollowActionResponse(
    val status: String = "",
    val mutual: Boolean = false,
    val message: String? = null,
    val following: Boolean = false
)
