/*
 * Serializable block entry whose fields all have defaults, so missing JSON keys decode without
 * error.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlockItem(
    val id: Int = 0,
    val blockedId: Int = 0,
    val createdAt: String = "",
    val user: BlockedUser? = null
)
