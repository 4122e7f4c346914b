/*
 * Serializable request body with one action string that defaults to markAllRead.
 */
package top.dalrato.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MarkAllReadRequest(val action: String = "markAllRead")
