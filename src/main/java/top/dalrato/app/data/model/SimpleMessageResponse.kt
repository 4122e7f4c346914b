/*
 * Wraps one serializable message string that has a default when absent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleMessageResponse(
    val message: String = ""
)
