/*
 * Serializable request body carrying a single list of integer ids.
 */
package top.dalrato.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(val ids: List<Int>)
