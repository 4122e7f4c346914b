/*
 * Serializable check-in outcome; absent fields fall back to false or zero.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInResult(
    val success: Boolean = false,
    val streak: Int = 0,
    val totalDays: Int = 0
)
