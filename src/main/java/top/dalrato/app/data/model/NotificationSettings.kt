/*
 * Holds notification preferences for serialization, where absent keys decode to defaults that turn
 * on userEnabled but leave siteEnabled and emailVerified off.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettings(
    val siteEnabled: Boolean = false,
    val userEnabled: Boolean = true,
    val email: String? = null,
    val emailVerified: Boolean = false,
    val rules: NotificationRules = NotificationRules()
)
