/*
 * Serializable request body carrying a single flag for the user's notification setting.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateNotificationSettingsRequest(
    val userEnabled: Boolean
)
