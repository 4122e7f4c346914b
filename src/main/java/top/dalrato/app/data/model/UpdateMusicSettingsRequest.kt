/*
 * Carries optional music-player settings in one serializable request; any subset can be supplied.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so callers name only the settings they pass.
 */
@Serializable
data class UpdateMusicSettingsRequest(
    val volume: Float? = null,
    val loopMode: String? = null,
    val disabledMusicIds: List<Int>? = null,
    val setupCompleted: Boolean? = null,
    val lastSeenMusicListAt: String? = null,
    val playerEnabled: Boolean? = null,
    val autoplayEnabled: Boolean? = null
)
