/*
 * Holds music playback preferences as a kotlinx-serializable data class, so properties missing
 * from decoded input take their defaults.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Volume defaults to 0.6, and of the three Boolean flags only setupCompleted starts false.
 */
@Serializable
data class MusicSettings(
    val volume: Float = 0.6f,
    val loopMode: String = "random",
    val disabledMusicIds: List<Int> = emptyList(),
    val setupCompleted: Boolean = false,
    val lastSeenMusicListAt: String? = null,
    val playerEnabled: Boolean = true,
    val autoplayEnabled: Boolean = true,
)
