/*
 * Keeps one process-wide MediaPlayer in step with a MutableStateFlow of MusicPlayerState: the UI
 * reads state and calls the command methods, and each command changes both the player and the
 * flow. Tracks arrive through prepare, which drops disabled ids and may resume the saved track and
 * position from SecurePrefs. startTrack releases any old player, builds a new one and starts it
 * from its asynchronous prepared listener. While audio plays, a main-looper Runnable polls the
 * position every 500 ms and saves progress about every 5 s, and every pause also saves.
 * attachPrefs must run before prepare for resume and saving to work, and
 * onAppBackground/onAppForeground pause and resume playback around the app's lifecycle.
 */
package top.dalrato.app.core.audio

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.MusicTrack

/**
 * 单例音频播放控制器。
 *
 * Android 端用 [MediaPlayer] 实现。
 * 对外暴露 [state] StateFlow + 命令式 API；进度由 500ms 轮询驱动，每 5s 落盘一次。
 *
 * 后台处理：切后台即暂停、回前台再恢复 —— 由 [onAppBackground] /
 * [onAppForeground] 配合生命周期驱动。
 */
object MusicPlayerController {

    private val _state = MutableStateFlow(MusicPlayerState())
    val state: StateFlow<MusicPlayerState> = _state.asStateFlow()

    /**
     * Bound to the main looper, so ticker runs happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced on every startTrack; null until the first track starts and after releasePlayer.
     */
    private var player: MediaPlayer? = null
    /**
     * The ticker currently posted, kept so stopProgressTicker can remove it before a new one
     * starts.
     */
    private var progressRunnable: Runnable? = null
    private var prefs: SecurePrefs? = null

    /** 当前是否处于后台。 */
    private var isBackgrounded = false

    /** 是否因为切后台而暂停，用于回前台自动恢复（仅当原本就在播放）。 */
    private var resumeOnForeground = false

    /** 是否允许自动播放（autoplayEnabled 且 playerEnabled）。 */
    private var autoplayEnabled = true

    /** 注入持久化层，用于恢复上次播放状态。 */
    fun attachPrefs(securePrefs: SecurePrefs) {
        this.prefs = securePrefs
    }

    /**
     * 用 [tracks] + [settings] 初始化列表，
     * 并按自动播放策略决定是否启动。会过滤掉 disabledMusicIds 中的曲目。
     */
    fun prepare(tracks: List<MusicTrack>, settings: MusicSettings) {
        val filtered = tracks.filter { it.id !in settings.disabledMusicIds }
        // Stored for setPlayerEnabled and onAppForeground; the startTrack call below passes
        // settings.autoplayEnabled directly.
        autoplayEnabled = settings.autoplayEnabled && settings.playerEnabled
        _state.update {
            it.copy(
                tracks = filtered,
                loopMode = settings.loopMode,
                volume = settings.volume,
                playerEnabled = settings.playerEnabled
            )
        }
        // With the master switch off, the list is still updated but no track is chosen.
        if (!settings.playerEnabled) {
            pauseInternal(save = true)
            return
        }
        // 当前曲目仍在列表中 → 不重新开始。
        if (_state.value.current != null && filtered.any { it.id == _state.value.current!!.id }) return

        if (filtered.isEmpty()) return
        // 优先恢复上次播放的曲目与进度。
        val savedTrackId = prefs?.readMusicTrackId() ?: -1
        val savedPosition = prefs?.readMusicPositionMs() ?: 0L
        // Example: if the saved id 7 sits at index 2, playback resumes there at the saved
        // position; if it is absent (or -1 without prefs), a random index is chosen and starts at
        // 0.
        val resumeIndex = filtered.indexOfFirst { it.id == savedTrackId }
        val startIndex = if (resumeIndex >= 0) resumeIndex else Random.nextInt(filtered.size)
        // The saved position is only used when the chosen track is the saved one.
        startTrack(filtered[startIndex], startPositionMs = if (filtered[startIndex].id == savedTrackId) savedPosition else 0L, autoPlay = settings.autoplayEnabled)
    }

    /** 播放指定曲目；如果已在播放同一首，则切换暂停/继续。 */
    fun playOrToggle(track: MusicTrack) {
        // Same track: this only pauses or resumes and never restarts it.
        if (_state.value.current?.id == track.id) {
            toggle()
            return
        }
        // 不在当前列表中的曲目不播放。
        val inList = _state.value.tracks.indexOfFirst { it.id == track.id }
        if (inList < 0) return
        startTrack(track, startPositionMs = 0L, autoPlay = true)
    }

    /** 按列表下标播放。 */
    fun playAt(index: Int) {
        val list = _state.value.tracks
        if (index !in list.indices) return
        startTrack(list[index], startPositionMs = 0L, autoPlay = true)
    }

    fun toggle() {
        // Nothing has been started yet, so there is nothing to toggle.
        val mp = player ?: return
        if (_state.value.isPlaying) {
            pauseInternal(save = true)
        } else {
            if (!_state.value.playerEnabled) return
            // 准备中或出错状态下 start 会失败：此时不标记为播放中。
            if (runCatching { mp.start() }.isFailure) return
            _state.update { it.copy(isPlaying = true) }
            startProgressTicker()
        }
    }

    fun next() {
        // next always walks the list in order, even in random loop mode; only track completion
        // uses random picking.
        val target = pickNext(forward = true)
        if (target != null) startTrack(target, startPositionMs = 0L, autoPlay = true)
    }

    fun previous() {
        // 若已播放超过 3 秒，回到当前曲开头；否则上一首。
        val mp = player
        // Example: at 4500 ms, previous restarts the current track; at 2000 ms, it moves to the
        // prior track, wrapping from the first to the last.
        if (mp != null && _state.value.positionMs > 3000) {
            runCatching { mp.seekTo(0) }
            _state.update { it.copy(positionMs = 0L) }
            return
        }
        val target = pickNext(forward = false)
        if (target != null) startTrack(target, startPositionMs = 0L, autoPlay = true)
    }

    fun setLoopMode(mode: String) {
        // Unknown mode strings are ignored, and the state keeps its previous mode.
        if (mode !in setOf(MusicPlayerState.LOOP_ORDER, MusicPlayerState.LOOP_SINGLE, MusicPlayerState.LOOP_RANDOM)) return
        _state.update { it.copy(loopMode = mode) }
    }

    fun seekTo(positionMs: Long) {
        val mp = player ?: return
        // The upper bound is the duration when it is known; with duration 0 the bound is the
        // request itself, so only negatives are clamped. Example: duration 180000, request 200000
        // gives 180000.
        val target = positionMs.coerceIn(0L, _state.value.durationMs.takeIf { it > 0 } ?: positionMs.coerceAtLeast(0L))
        runCatching { mp.seekTo(target.toInt()) }
        _state.update { it.copy(positionMs = target) }
    }

    fun setVolume(value: Float) {
        val v = value.coerceIn(0f, 1f)
        // With no player the volume is still stored, and the prepared listener applies it later.
        runCatching { player?.setVolume(v, v) }
        _state.update { it.copy(volume = v) }
    }

    /** 总开关：关闭时暂停；开启时若允许自动播放且有当前曲目则继续播放。 */
    fun setPlayerEnabled(enabled: Boolean) {
        _state.update { it.copy(playerEnabled = enabled) }
        if (!enabled) {
            pauseInternal(save = true)
        } else if (autoplayEnabled && _state.value.current != null) {
            player?.let { mp ->
                runCatching { mp.start() }
                _state.update { it.copy(isPlaying = true) }
                startProgressTicker()
            }
        }
    }

    /** 禁用列表变更：过滤列表，若当前曲被禁用则切歌。 */
    fun setDisabledIds(disabledIds: Set<Int>) {
        // Filters the current list, so ids removed from the disabled set do not come back until
        // prepare runs again.
        val filtered = _state.value.tracks.filter { it.id !in disabledIds }
        val currentTrack = _state.value.current
        _state.update { it.copy(tracks = filtered) }
        if (currentTrack != null && disabledIds.contains(currentTrack.id)) {
            // The replacement is the first remaining track, and autoPlay copies the playing flag
            // from before startTrack resets it; an empty list pauses instead.
            filtered.firstOrNull()?.let { startTrack(it, 0L, autoPlay = _state.value.isPlaying) }
                ?: pauseInternal(save = true)
        }
    }

    // ── 生命周期联动：切后台暂停，回前台恢复 ──────────────────

    fun onAppBackground() {
        isBackgrounded = true
        if (_state.value.isPlaying) {
            // Only set when audio is playing, so a manual pause stays paused after returning to
            // the foreground.
            resumeOnForeground = true
            pauseInternal(save = true)
        }
    }

    fun onAppForeground() {
        isBackgrounded = false
        // The flag is consumed once, whether it was set here on backgrounding or by a load that
        // finished in the background.
        if (!resumeOnForeground) return
        resumeOnForeground = false
        if (autoplayEnabled && _state.value.playerEnabled) {
            player?.let { mp ->
                runCatching { mp.start() }
                _state.update { it.copy(isPlaying = true) }
                startProgressTicker()
            }
        }
    }

    /** 清除错误提示。 */
    fun clearError() = _state.update { it.copy(error = null) }

    // ── 内部实现 ─────────────────────────────────────────────────────────────

    private fun startTrack(track: MusicTrack, startPositionMs: Long, autoPlay: Boolean) {
        val url = resolveMediaUrl(track.audioUrl)
        // An unresolvable URL leaves the previous player untouched and only reports an error.
        if (url.isNullOrBlank()) {
            _state.update { it.copy(error = "音频地址无效") }
            return
        }
        // Releasing first also stops the old ticker, so it cannot overwrite the new track's
        // position.
        releasePlayer()
        _state.update {
            it.copy(
                current = track,
                isPlaying = false,
                isLoading = true,
                positionMs = startPositionMs,
                durationMs = 0L,
                error = null
            )
        }
        // Saves the new track id right away, so a restart resumes this track even if no tick runs.
        prefs?.saveMusicState(track.id, startPositionMs)

        val mp = MediaPlayer()
        player = mp
        try {
            mp.setDataSource(url)
            mp.setOnPreparedListener { prepared ->
                prepared.setVolume(_state.value.volume, _state.value.volume)
                // The seek runs before start, so resumed tracks do not play from 0 first.
                if (startPositionMs > 0) runCatching { prepared.seekTo(startPositionMs.toInt()) }
                _state.update { it.copy(isLoading = false, durationMs = prepared.duration.toLong()) }
                // 加载期间切了后台或关了总开关：不起播；后台时记下，回前台再恢复。
                if (autoPlay && isBackgrounded) resumeOnForeground = true
                if (autoPlay && !isBackgrounded && _state.value.playerEnabled) {
                    prepared.start()
                    _state.update { it.copy(isPlaying = true) }
                    startProgressTicker()
                }
            }
            // Completion picks the next track according to the loop mode.
            mp.setOnCompletionListener { onTrackCompleted() }
            // Returning true marks the error as handled.
            mp.setOnErrorListener { _, what, extra ->
                _state.update { it.copy(isPlaying = false, isLoading = false, error = "播放失败（$what/$extra）") }
                true
            }
            // Preparation is asynchronous; playback can only start in the prepared listener.
            mp.prepareAsync()
        } catch (e: Exception) {
            // Covers synchronous failures such as setDataSource; the unprepared player stays
            // assigned, and toggle's start on it is caught.
            _state.update { it.copy(isPlaying = false, isLoading = false, error = e.message ?: "播放失败") }
        }
    }

    private fun onTrackCompleted() {
        when (_state.value.loopMode) {
            MusicPlayerState.LOOP_SINGLE -> {
                runCatching { player?.seekTo(0); player?.start() }
                _state.update { it.copy(isPlaying = true, positionMs = 0L) }
                startProgressTicker()
            }
            else -> {
                // Order mode, and any other value, moves to the next track and wraps after the
                // last one; random mode picks a track other than the current one.
                val next = pickNext(forward = true, random = _state.value.loopMode == MusicPlayerState.LOOP_RANDOM)
                if (next != null) startTrack(next, startPositionMs = 0L, autoPlay = true)
            }
        }
    }

    private fun pickNext(forward: Boolean, random: Boolean = false): MusicTrack? {
        val list = _state.value.tracks
        if (list.isEmpty()) return null
        // Rerolls until the id differs from the current track; with one track this falls through
        // to the ordered branch, which returns that same track.
        if (random && list.size > 1) {
            val currentId = _state.value.current?.id
            var candidate: MusicTrack
            do {
                candidate = list[Random.nextInt(list.size)]
            } while (currentId != null && candidate.id == currentId)
            return candidate
        }
        val index = list.indexOfFirst { it.id == _state.value.current?.id }
        // A current track that is missing from the list restarts at the list head.
        if (index < 0) return list.first()
        // Example: with 4 tracks, forward from index 3 gives 0, and backward from 0 gives
        // (0-1+4)%4 = 3.
        return if (forward) list[(index + 1) % list.size]
        else list[(index - 1 + list.size) % list.size]
    }

    private fun pauseInternal(save: Boolean) {
        // pause may throw when the player is not prepared, so it is wrapped.
        runCatching { player?.pause() }
        _state.update { it.copy(isPlaying = false) }
        stopProgressTicker()
        if (save) saveProgress()
    }

    private fun saveProgress() {
        // Nothing is saved when no track was ever started.
        val track = _state.value.current ?: return
        prefs?.saveMusicState(track.id, _state.value.positionMs)
    }

    private fun startProgressTicker() {
        stopProgressTicker()
        val runnable = object : Runnable {
            override fun run() {
                // A released player ends the ticker, because it is not reposted.
                val mp = player ?: return
                val pos = runCatching { mp.currentPosition.toLong() }.getOrDefault(0L)
                val dur = runCatching { mp.duration.toLong() }.getOrDefault(0L)
                _state.update { it.copy(positionMs = pos, durationMs = dur) }
                // 每 5 秒落盘一次。
                if (pos > 0 && pos % 5_000L < TICK_INTERVAL_MS) saveProgress()
                // Reposts itself, so the ticker runs until removed or until the player becomes
                // null.
                handler.postDelayed(this, TICK_INTERVAL_MS)
            }
        }
        progressRunnable = runnable
        handler.postDelayed(runnable, TICK_INTERVAL_MS)
    }

    private fun stopProgressTicker() {
        // Removing by reference only cancels the runnable this object posted.
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    private fun releasePlayer() {
        stopProgressTicker()
        runCatching {
            player?.stop()
            player?.release()
        }
        // Cleared even when stop or release throws.
        player = null
    }

    /**
     * Also sets the save window in the tick: one 500 ms slot per 5 s.
     */
    private const val TICK_INTERVAL_MS = 500L
}
