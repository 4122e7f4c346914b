package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input that omits any
 * key.
 */
@Serializable
data class MusicTrack(
    val id: Int = 0,
    val title: String = "",
    val artist: String? = null,
    val coverUrl: String? = null,
    val audioUrl: String = "",
    val contributor: String? = null,
)
