package top.dalrato.app.core.prefs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 基准测评结果序列化。
 *
 * 档位以字符串字段 [recommendedTier] 存储，读取时由 [tier] 转回 EffectsTier。
 */
@Serializable
data class BenchmarkReport(
    /** 综合评分 */
    val score: Int,
    /** 推荐档位的键 */
    val recommendedTier: String,
    val cpuCores: Int,
    /** 最大核心频率 (MHz) */
    val maxFreqMhz: Long,
    val totalRamGb: Float,
    val availRamGb: Float = 0f,
    val apiLevel: Int,
    val isLowRam: Boolean,
    /** 单核 CPU 运算吞吐 (kilo-ops/ms) */
    val cpuKiloOpsPerMs: Float,
    /** 多核 CPU 运算吞吐 (kilo-ops/ms) */
    val multiCoreKiloOpsPerMs: Float = 0f,
    /** 内存带宽 (MB/s) */
    val memoryBandwidthMbps: Float = 0f,
    /** 渲染压测平均每帧耗时 (ms) */
    val avgFrameMs: Float = 0f,
    /** 渲染压测 P95 帧耗时 (ms) */
    val p95FrameMs: Float = 0f,
    /** 渲染压测期间的"卡顿帧"数 */
    val jankFrames: Int = 0,
    /** 屏幕刷新率 (Hz) */
    val refreshRateHz: Float = 0f,
    /** 屏幕分辨率字符串 */
    val screenResolution: String = "",
    /** 屏幕像素密度 (dpi) */
    val densityDpi: Int = 0,
    /** 每核最大频率 (MHz) 列表，索引 = cpuN。 */
    val perCoreMaxFreqMhz: List<Long> = emptyList(),
    /** SoC 制造商 */
    val socManufacturer: String = "",
    val androidRelease: String = "",
    val supportsAgsl: Boolean,
    val supportsBlur: Boolean,
    val deviceModel: String,
    val socModel: String = "",
    val boardPlatform: String = "",
    val tierSource: String = "local-score",
    val tierReason: String = "",
    val durationMs: Long,
) {
    /** 推荐档位对应的 [EffectsTier] 枚举 */
    val tier: EffectsTier get() = EffectsTier.fromKey(recommendedTier)

    /**
     * Any decode exception becomes null, including JSON missing a field without a default (score,
     * recommendedTier, supportsAgsl, durationMs and others); fields with defaults may be absent.
     * Whether unknown keys fail depends on the caller's Json config, since default Json rejects
     * them. An unrecognized recommendedTier still decodes; only the tier getter interprets it.
     */
    companion object {
        /** 从 JSON 解析；失败返回 null */
        fun fromJson(json: String, decoder: Json): BenchmarkReport? =
            runCatching { decoder.decodeFromString(serializer(), json) }.getOrNull()
    }
}
