/*
 * Serializable date string with a check-in flag; missing fields default to empty/false.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInDay(
    val date: String = "",
    val checkedIn: Boolean = false
)
