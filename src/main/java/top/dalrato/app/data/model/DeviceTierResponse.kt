/*
 * Decodes a device tier result; absent fields take the defaults shown, and score stays null unless
 * sent.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTierResponse(
    val tier: String = "balanced",
    val source: String = "local",
    val reason: String = "",
    val score: Int? = null,
)
