/*
 * Serializable result with one flag; a missing blocked field decodes as false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlockResponse(
    val blocked: Boolean = false
)
