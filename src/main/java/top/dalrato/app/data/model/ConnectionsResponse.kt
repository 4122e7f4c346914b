/*
 * Serializable connection page; omitted fields decode to empty users, zero total, hasMore false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionsResponse(
    val users: List<ConnectionUser> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false
)
