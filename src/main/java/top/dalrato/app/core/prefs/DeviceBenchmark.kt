/*
 * Measures how capable the device is. It combines static system facts (memory info, core count,
 * SDK level, refresh rate, per-core max frequency, SoC properties) with timed microbenchmarks of
 * scalar floating-point throughput, strided array reads and Choreographer frame intervals. run
 * performs every step in a fixed order on Dispatchers.Default and reports progress stages 0 to 4;
 * only the frame sampling switches to the main thread. The measurements feed computeScore for a
 * 0–100 score. recommend then picks an effects tier, where a low-RAM flag or an SoC keyword match
 * takes precedence over the score. Everything is packed into a BenchmarkReport, which toJson
 * serializes with the caller's Json instance.
 */
package top.dalrato.app.core.prefs

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.Choreographer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * 设备性能强跑 —— 真测，而不是纯读系统属性。
 *
 * 综合五类信号得到设备评分 + 推荐档位。
 *
 * - CPU 微基准：单核 / 全核浮点算力
 * - 内存带宽：4MB float 数组按步长顺序读
 * - 实测帧率 + 卡顿：900ms 内 Choreographer 帧间隔的 avg / p95 / jank
 * - 厂商实际最大频率：每个核 `cpuinfo_max_freq`
 * - 内存总量可用：`ActivityManager.MemoryInfo`
 */
object DeviceBenchmark {

    /** 推荐档位 + 决策来源与理由 */
    data class TierDecision(
        val tier: EffectsTier,
        val source: String,
        val reason: String,
    )

    /**
     * 跑一次完整的强跑，内部切到 Dispatchers.Default 执行。
     *
     * 通过 [onProgress] 依次报告阶段 0–4。
     */
    suspend fun run(
        context: Context,
        json: Json,
        onProgress: (Int) -> Unit = {},
    ): BenchmarkReport = withContext(Dispatchers.Default) {
        // Wall-clock start; the report's last field is the total time elapsed since here,
        // benchmarks included.
        val t0 = System.currentTimeMillis()
        // onProgress runs on the Dispatchers.Default context, so a caller that touches UI from it
        // must switch threads itself.
        onProgress(0)

        // ── 静态特征 ─────────────────────────────────────
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val lowRam = am.isLowRamDevice
        val cores = Runtime.getRuntime().availableProcessors()
        // Bytes to GiB, e.g. 8,589,934,592 bytes gives 8.0.
        val totalRamGb = mi.totalMem / (1024f * 1024f * 1024f)
        val availRamGb = mi.availMem / (1024f * 1024f * 1024f)
        val sdkInt = Build.VERSION.SDK_INT
        // trim removes the stray space left when brand or model is empty.
        val deviceModel = "${Build.BRAND} ${Build.MODEL}".trim()
        val androidVersion = Build.VERSION.RELEASE ?: ""

        val dm = context.resources.displayMetrics
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager
        val disp = wm?.defaultDisplay
        // On API 30+ tries the context's display first, then the WindowManager default display,
        // and falls back to 60 Hz when both are null.
        val refreshHz = if (sdkInt >= 30) {
            context.display?.refreshRate ?: disp?.refreshRate ?: 60f
        } else {
            @Suppress("DEPRECATION")
            disp?.refreshRate ?: 60f
        }

        // May be empty when sysfs is unreadable; maxFreq is then 0 and adds nothing to the score.
        val perCoreFreqMhz = readPerCoreMaxFreqMhz()
        val maxFreq = perCoreFreqMhz.maxOrNull() ?: 0L
        val socModel = readSocModel()
        // Read separately so recommend can match keywords against both the SoC model and the board
        // platform.
        val boardPlatform = readProp("ro.board.platform")

        onProgress(1)

        // ── CPU 单核基准：700ms 浮点算力 ──────────────────
        val cpuSingle = runCpuMicroBenchmark(singleCore = true)
        onProgress(2)

        // ── CPU 全核基准 ────────────────────────────────
        val cpuMulti = runCpuMicroBenchmark(singleCore = false)

        // ── 内存带宽 ─────────────────────────────────────
        val memBandwidth = runMemoryBandwidthBenchmark()
        onProgress(3)

        // ── 实测帧率（900ms 窗口）────────────────────────
        val frameStats = measureFrameTimes(context, 900)
        onProgress(4)

        // ── 综合评分 ─────────────────────────────────────
        val deviceScore = computeScore(
            cores = cores,
            maxFreqMhz = maxFreq,
            totalRamGb = totalRamGb,
            lowRamDevice = lowRam,
            sdkInt = sdkInt,
            cpuSingle = cpuSingle,
            cpuMulti = cpuMulti,
            memBandwidth = memBandwidth,
        )

        // ── 档位推荐 ────────────────────────────────────
        val decision = recommend(deviceScore, lowRam, socModel, boardPlatform)

        // Arguments are positional, so their order must match BenchmarkReport's constructor;
        // swapping two same-typed values, such as cpuSingle and cpuMulti, would still compile.
        BenchmarkReport(
            deviceScore,
            decision.tier.key,
            cores,
            maxFreq,
            totalRamGb,
            availRamGb,
            sdkInt,
            lowRam,
            cpuSingle,
            cpuMulti,
            memBandwidth,
            frameStats.avgMs,
            frameStats.p95Ms,
            frameStats.jankCount,
            refreshHz,
            "${dm.widthPixels}x${dm.heightPixels}",
            dm.densityDpi,
            perCoreFreqMhz,
            readProp("ro.soc.manufacturer"),
            androidVersion,
            sdkInt >= 33,
            sdkInt >= 31,
            deviceModel,
            socModel,
            boardPlatform,
            decision.source,
            decision.reason,
            System.currentTimeMillis() - t0,
        )
    }

    // ── CPU 微基准 ─────────────────────────────────────────────
    /**
     * 浮点算力。单核直接跑 700ms；全核按核数（1–12）并行各跑 500ms 并合计。
     * 返回 k ops/ms 为单位。
     */
    internal suspend fun runCpuMicroBenchmark(singleCore: Boolean): Float {
        // Single-core measures 700 ms after warmup; each all-core worker measures 500 ms.
        val durationMs = if (singleCore) 700L else 500L
        if (singleCore) {
            return runCpuLoop(durationMs)
        }
        // 全核：启动多个 coroutine 平行跑，合计算力
        return coroutineScope {
            // At most 12 workers, so a 16-core device is measured with 12; each worker blocks its
            // thread for the whole loop.
            val nProc = Runtime.getRuntime().availableProcessors().coerceIn(1, 12)
            val jobs = (0 until nProc).map {
                async(Dispatchers.Default) {
                    runCpuLoop(durationMs)
                }
            }
            // Per-worker rates are added, e.g. 8 workers at 10 k ops/ms give 80, which already
            // exceeds the 60 cap used in computeScore.
            jobs.awaitAll().sum()
        }
    }

    /**
     * 真浮点算力。每轮轮流做三类算术：sin / cos / sqrt 然后加总。
     * 60ms warmup 丢弃。返回 k ops/ms（每毫秒千次浮点操作）。
     */
    private fun runCpuLoop(durationMs: Long): Float {
        val start = System.currentTimeMillis()
        var ops = 0L
        // 累计结果防 DCE
        var sum = 0.0
        // The first 60 ms are discarded so the measurement starts after startup effects.
        val warmupEnd = start + 60
        var warmupDone = false
        var warmupStart = 0L
        var warmupOps = 0L

        while (true) {
            // 标量浮点三类典型运算
            val x = ops * 0.0001
            // ops % 3 cycles through sin, cos and sqrt-of-sin; x grows by 0.0001 per iteration, so
            // inputs keep changing.
            val s = when ((ops % 3).toInt()) {
                0 -> kotlin.math.sin(x)
                1 -> kotlin.math.cos(x * 1.7)
                else -> kotlin.math.sqrt(kotlin.math.abs(kotlin.math.sin(x)) + 0.01)
            }
            sum += s
            if (sum > 1.0e12) sum = 0.0
            ops++

            val now = System.currentTimeMillis()
            // Timing restarts when warmup ends; elapsed is measured from warmupStart, not from
            // start, and only the ops after warmupOps are counted against it.
            if (!warmupDone && now >= warmupEnd) {
                warmupDone = true
                warmupStart = now
                warmupOps = ops
            }
            // Normal exit once durationMs has passed since warmup ended.
            if (warmupDone && now - warmupStart >= durationMs) break
            // Hard cap measured from start rather than warmupStart.
            if (now - start > 4000L) break // 安全刹车 4s
        }
        val elapsed = System.currentTimeMillis() - warmupStart
        val measuredOps = ops - warmupOps
        if (elapsed <= 0 || measuredOps <= 0) return 0f
        // One op is one loop iteration, e.g. 7,000,000 measured ops in 700 ms gives 10,000 ops/ms,
        // returned as 10.
        return (measuredOps.toFloat() / elapsed) / 1000f // k ops/ms
    }

    /**
     * 内存带宽。4MB float 数组按步长 8 顺序读取 500ms，60ms warmup。
     * 每次读取按 32 字节计，返回 字节/ms/1024。
     */
    private fun runMemoryBandwidthBenchmark(): Float {
        // 1,048,576 floats of 4 bytes each, 4 MiB in total.
        val n = 1024 * 1024 // 1M 个 float，共 4MB
        // Filled before timing starts, so the fill cost is not measured.
        val arr = FloatArray(n) { it.toFloat() }
        val start = System.currentTimeMillis()
        var sum = 0.0
        var reads = 0L
        var warmupStart = 0L
        var warmupDone = false
        var warmupReads = 0L
        val warmupEnd = start + 60

        while (true) {
            // 每隔 8 个元素读一次，累加到 sum 防 DCE
            var i = 0
            // Each pass reads every 8th element, 131,072 reads per pass.
            while (i < arr.size) {
                sum += arr[i]
                i += 8
            }
            // Time is only checked between full passes, so the window can overrun by up to one
            // pass.
            reads += (arr.size / 8).toLong()
            if (sum > 1.0e15) sum = 0.0

            val now = System.currentTimeMillis()
            if (!warmupDone && now >= warmupEnd) {
                warmupDone = true
                warmupStart = now
                warmupReads = reads
            }
            // 500 ms measured window after warmup; 3000 ms hard cap from start.
            if (warmupDone && now - warmupStart >= 500) break
            if (now - start > 3000L) break
        }
        // Each read is credited with the 32 bytes of its 8-float stride, e.g. 1,310,720 reads in
        // 500 ms give 1,310,720 × 32 / 500 / 1024 = 81.92.
        val elapsed = System.currentTimeMillis() - warmupStart
        val measuredReads = reads - warmupReads
        if (elapsed <= 0 || measuredReads <= 0) return 0f
        // 每次读取代表 8 个 float = 32 字节
        return (measuredReads * 32.0 / elapsed / 1024.0).toFloat()
    }

    // ── 实测帧率 ──────────────────────────────────────────────
    private data class FrameStats(
        val avgMs: Float,
        val p95Ms: Float,
        val jankCount: Int,
        val minFrameMs: Float,
    )

    /**
     * 通过 Choreographer 在 [durationMs] 窗口采集帧回调的间隔。
     * 注意：需要在主线程订阅（Choreographer 内部要求）。
     */
    private suspend fun measureFrameTimes(
        context: Context,
        durationMs: Long,
    ): FrameStats = withTimeoutOrNull(2500 + durationMs) {
        /**
         * Choreographer.getInstance needs a Looper thread, hence the main dispatcher. The outer
         * timeout is 2500 + durationMs (3400 ms for 900). If frames stop arriving it cancels, and
         * zeroed FrameStats are returned.
         */
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val ch = Choreographer.getInstance()
                val timestamps = ArrayList<Long>(128)
                // Zero means no previous frame yet: the first callback only sets the baseline, so
                // N callbacks yield N − 1 intervals.
                var last = 0L
                // Deadline uses System.nanoTime, the same time base as Choreographer's
                // frameTimeNanos.
                val end = System.nanoTime() + durationMs * 1_000_000L

                val cb = object : Choreographer.FrameCallback {
                    override fun doFrame(frameTimeNanos: Long) {
                        if (last != 0L) {
                            val dt = frameTimeNanos - last
                            timestamps.add(dt)
                        }
                        last = frameTimeNanos
                        // Keeps re-posting until a frame timestamp reaches the deadline; the
                        // interval ending at that last frame is still recorded.
                        if (frameTimeNanos < end && !cont.isCompleted) {
                            ch.postFrameCallback(this)
                        } else if (!cont.isCompleted) {
                            val stats = if (timestamps.isEmpty()) {
                                FrameStats(0f, 0f, 0, 0f)
                            } else {
                                val sorted = timestamps.sorted()
                                val avg = sorted.average() / 1_000_000.0
                                // Index into the ascending list, e.g. 54 intervals give (54 ×
                                // 0.95).toInt() = 51.
                                val p95Index = (sorted.size * 0.95).toInt().coerceAtMost(sorted.lastIndex)
                                val p95 = sorted[p95Index].toDouble() / 1_000_000.0
                                // Intervals over 24 ms count as jank, so at 60 Hz a single missed
                                // vsync (about 33 ms) counts once.
                                val jank = sorted.count { it > 24_000_000L } // > 24ms = jank
                                val min = sorted.minOrNull() ?: 16_666_667L
                                FrameStats(avg.toFloat(), p95.toFloat(), jank, min / 1_000_000f)
                            }
                            // Resumed at most once, because both branches check isCompleted.
                            cont.resume(stats)
                        }
                    }
                }
                ch.postFrameCallback(cb)
                // On timeout or cancellation the pending callback is removed, so it stops
                // re-posting itself on the main thread.
                cont.invokeOnCancellation {
                    ch.removeFrameCallback(cb)
                }
            }
        }
    } ?: FrameStats(0f, 0f, 0, 0f)

    // ── 厂商底层读取 ──────────────────────────────────────
    private fun readPerCoreMaxFreqMhz(): List<Long> = buildList {
        // Scans cpu0 to cpu15. A missing or zero value at cpu0 is skipped, but at any later core
        // it ends the scan. kHz is converted to MHz, e.g. 3,187,200 becomes 3187.
        for (i in 0 until 16) {
            val v = runCatching {
                File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                    .readText().trim().toLong() / 1000L  // kHz → MHz
            }.getOrDefault(0L)
            if (v > 0) add(v)
            else if (i > 0) break  // 找不到就停
        }
    }

    private fun readSocModel(): String = readProp("ro.soc.model")
    /**
     * Calls the hidden SystemProperties.get through reflection; any exception or non-string result
     * yields an empty string.
     */
    private fun readProp(key: String): String = runCatching {
        val cls = Class.forName("android.os.SystemProperties")
        val get = cls.getMethod("get", String::class.java)
        (get.invoke(null, key) as? String).orEmpty().trim()
    }.getOrDefault("")

    // ── 综合打分 ──────────────────────────────────────────
    /**
     * 0–100 设备等级分。构成：
     * - CPU 单核算力（30 分）
     * - CPU 全核算力（20 分）
     * - 内存带宽（10 分）
     * - 最大频率（15 分）
     * - 总内存（10 分）
     * - 核心数（5 分）
     * - SDK 版本（10 分）
     * - 低内存设备：总分取整后再 ×0.6
     */
    private fun computeScore(
        cores: Int,
        maxFreqMhz: Long,
        totalRamGb: Float,
        lowRamDevice: Boolean,
        sdkInt: Int,
        cpuSingle: Float,
        cpuMulti: Float,
        memBandwidth: Float,
    ): Int {
        // Each factor is normalized to 0–1 and weighted, and the weights sum to 100. Example:
        // single 12 → 24, multi 60 → 20, bandwidth 1250 → 5, 2400 MHz → 11.25, 6 GB → 5, 8 cores →
        // 5, SDK 33 → 7.78; the total is 78.03.
        var s = 0f

        // CPU 单核算力（15 k ops/ms 封顶）
        s += (cpuSingle / 15f).coerceIn(0f, 1f) * 30f
        // CPU 全核算力（60 封顶）
        s += (cpuMulti / 60f).coerceIn(0f, 1f) * 20f
        // 内存带宽（2500 封顶）
        s += (memBandwidth / 2500f).coerceIn(0f, 1f) * 10f
        // 最大频率（3200MHz 封顶）
        s += (maxFreqMhz / 3200f).coerceIn(0f, 1f) * 15f
        // 总内存
        s += (totalRamGb / 12f).coerceIn(0f, 1f) * 10f
        // 核心
        s += ((cores - 2).coerceIn(0, 6) / 6f) * 5f
        // SDK
        s += ((sdkInt - 26).coerceIn(0, 9) / 9f) * 10f

        // Truncates toward zero (78.03 → 78); a low-RAM device then gets (78 × 0.6).toInt() = 46.
        var score = s.toInt()
        // 低内存降分
        if (lowRamDevice) score = (score * 0.6f).toInt()

        return score.coerceIn(0, 100)
    }

    // ── 档位推荐：SoC 关键字优先，其次评分 ─────────────────
    private val ULTRA_KEYWORDS = listOf(
        "8 elite","8elite","8 gen 4","8gen4","8 gen 3","8gen3","8 gen 2","8gen2",
        "8 gen 1","8gen1","8s gen","7+ gen","sm8650","sm8750","sm8550","sm8475","sm8450",
        "8 至尊","至尊版","dimensity 9","dimensity95","dimensity 8","mt6991","天玑9",
        "exynos 24","exynos 25","tensor g3","tensor g4","tensor g5",
    )
    /**
     * Both lists are matched as substrings of the lowercased signature. ULTRA is checked first, so
     * a signature matching both lists gets ULTRA.
     */
    private val SMOOTH_KEYWORDS = listOf(
        "helio g3","helio g7","helio g8","helio a2","helio p3","helio p6",
        "unisoc","tiger t6","tiger t7","sc986","sc983",
        "snapdragon 4","snapdragon 680","snapdragon 685","sm4350","sm6225",
        "dimensity 6","dimensity 7","mt676","mt678","mt6833","mt6853",
        "exynos 850","exynos 1330",
    )

    private fun recommend(
        deviceScore: Int,
        lowRamDevice: Boolean,
        socModel: String,
        boardPlatform: String,
    ): TierDecision {
        // The low-RAM flag forces SMOOTH before any keyword or score check, labelled with the same
        // "local-soc" source as keyword matches.
        if (lowRamDevice) return TierDecision(
            EffectsTier.SMOOTH,
            "local-soc",
            "系统标记为低内存设备",
        )
        // E.g. SoC model "SM8650" with an empty board gives "sm8650 ", which matches "sm8650".
        val sig = "${socModel.lowercase()} ${boardPlatform.lowercase()}"
        ULTRA_KEYWORDS.firstOrNull { sig.contains(it) }?.let {
            // The reason shows the SoC model, or the board platform when the model is blank.
            return TierDecision(EffectsTier.ULTRA, "local-soc", "识别到旗舰平台 ${socModel.ifBlank { boardPlatform }}")
        }
        SMOOTH_KEYWORDS.firstOrNull { sig.contains(it) }?.let {
            return TierDecision(EffectsTier.SMOOTH, "local-soc", "识别到入门平台 ${socModel.ifBlank { boardPlatform }}")
        }
        // fallback: deviceScore
        val tier = when {
            // Score tiers: 60 and up ULTRA, 35–59 BALANCED, below 35 SMOOTH; e.g. 46 gives
            // BALANCED.
            deviceScore >= 60 -> EffectsTier.ULTRA
            deviceScore >= 35 -> EffectsTier.BALANCED
            else -> EffectsTier.SMOOTH
        }
        return TierDecision(tier, "local-score", "综合评分 $deviceScore")
    }
}

/**
 * Uses the caller's Json, so formatting options such as pretty printing come from that instance.
 */
fun BenchmarkReport.toJson(json: Json): String =
    json.encodeToString(BenchmarkReport.serializer(), this)
