/*
 * Read-marking reply; absent JSON fields decode as false and zero.
 */
package top.dalrato.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadResponse(
    val success: Boolean = false,
    val count: Int = 0,
)
