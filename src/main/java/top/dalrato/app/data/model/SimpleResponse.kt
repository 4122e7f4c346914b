/*
 * Serializable reply carrying only a success flag, which defaults to false when absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(val success: Boolean = false)
