/*
 * Decoded JSON reply of an audio upload; absent fields take empty defaults.
 */
package top.dalrato.app.data.upload

import kotlinx.serialization.Serializable

@Serializable
data class AudioUploadResponse(
    val url: String = "",
    val duration: Int = 0,
    val waveform: List<Int> = emptyList()
)
