/*
 * Groups notification delays, hourly, daily and per-sender caps, and quiet-period settings into
 * one serializable value.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts input that omits any of them; the default
 * quietStart of 22 exceeds quietEnd of 7.
 */
@Serializable
data class NotificationRules(
    val messageDelaySeconds: Int = 0,
    val socialDelaySeconds: Int = 15,
    val hourlyMax: Int = 5,
    val dailyMax: Int = 20,
    val senderWindowMin: Int = 30,
    val senderMax: Int = 3,
    val quietEnabled: Boolean = true,
    val quietStart: Int = 22,
    val quietEnd: Int = 7,
)
