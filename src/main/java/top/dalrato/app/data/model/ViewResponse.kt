/*
 * Decoded view count; a response without a views field decodes as zero.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ViewResponse(
    val views: Int = 0
)
