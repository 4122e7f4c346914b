/*
 * Holds one immutable snapshot of the music player's state, with the loop mode kept as one of
 * three string constants.
 */
package top.dalrato.app.core.audio

import top.dalrato.app.data.model.MusicTrack

data class MusicPlayerState(
    val tracks: List<MusicTrack> = emptyList(),
    val current: MusicTrack? = null,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val loopMode: String = LOOP_RANDOM, // 默认随机模式
    val volume: Float = 0.6f,
    val playerEnabled: Boolean = true,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val error: String? = null,
) {
    /**
     * loopMode is a plain String, so nothing here rejects values outside these three.
     */
    companion object {
        // 三种模式：列表顺序 / 随机播放 / 单曲循环
        const val LOOP_ORDER = "order"
        const val LOOP_RANDOM = "random"
        const val LOOP_SINGLE = "single"
    }
}
