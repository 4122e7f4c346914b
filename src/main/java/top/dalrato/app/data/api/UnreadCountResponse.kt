/*
 * Unread count reply; a missing count field decodes as zero.
 */
package top.dalrato.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCountResponse(
    val count: Int = 0,
)
