/*
 * Profile payload in which every field has a default, so absent keys decode to ProfileUser(0),
 * zero counts, an empty list or null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val user: ProfileUser = ProfileUser(0),
    val followerCount: Int = 0,
    val followingCount: Int = 0,
    val activityLevel: ActivityLevel? = null,
    val recentCheckIns: List<String> = emptyList(),
)
