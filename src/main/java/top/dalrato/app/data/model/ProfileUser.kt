/*
 * Holds one user's profile as decoded by kotlinx.serialization, where only id must be present.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults: null for most text, an empty createdAt, zero check-in counts and
 * false isDeleted. The key _count fills counts.
 */
@Serializable
data class ProfileUser(
    val id: Int,
    val nickname: String? = null,
    val avatar: String? = null,
    val slug: String? = null,
    val userCode: String? = null,
    val coverImage: String? = null,
    val bio: String? = null,
    val gender: String? = null,
    val grade: String? = null,
    val createdAt: String = "",
    val checkInDays: Int = 0,
    val totalCheckIn: Int = 0,
    val lastCheckInAt: String? = null,
    val role: String? = null,
    val isDeleted: Boolean = false,
    val bgmUrl: String? = null,
    val lastIpRegion: String? = null,
    @SerialName("_count") val counts: ProfileCounts? = null
)
