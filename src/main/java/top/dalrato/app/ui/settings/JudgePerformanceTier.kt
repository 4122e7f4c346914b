/*
 * Asks the server to judge a device tier from a local benchmark report. The report is replaced
 * inside the shared reference rather than returned, so callers read result.element once the
 * suspend call finishes. toTierRequest builds the request body.
 */
package top.dalrato.app.ui.settings

import kotlin.jvm.internal.Ref
import top.dalrato.app.core.prefs.BenchmarkReport
import top.dalrato.app.core.prefs.EffectsTier
import top.dalrato.app.data.model.DeviceTierRequest
import top.dalrato.app.data.repository.ConfigRepository

// 请求服务端判定设备档位;返回空或档位为空时保持本地结果,
// 否则以服务端结果覆盖 tier / source / tierReason(服务端理由为空时沿用原理由)。
internal suspend fun judgePerformanceTier(
    configRepository: ConfigRepository,
    result: Ref.ObjectRef<BenchmarkReport>
) {
    val req = result.element.toTierRequest()
    val resp = configRepository.judgeDeviceTier(req) ?: return
    if (resp.tier.isBlank()) return
    // The tier passes through EffectsTier.fromKey and back to key, so the stored key comes from
    // EffectsTier rather than the raw reply. A reply source of "rules" is stored as
    // "server-rules".
    result.element = result.element.copy(
        recommendedTier = EffectsTier.fromKey(resp.tier).key,
        tierSource = "server-${resp.source}",
        tierReason = resp.reason.ifBlank { result.element.tierReason }
    )
}

/** The device facts the server judges a tier from, taken from a local benchmark report. */
internal fun BenchmarkReport.toTierRequest(): DeviceTierRequest = DeviceTierRequest(
    socModel = socModel,
    socManufacturer = socManufacturer,
    boardPlatform = boardPlatform,
    model = deviceModel,
    cores = cpuCores,
    totalRamGb = totalRamGb,
    maxFreqMhz = maxFreqMhz,
    apiLevel = apiLevel,
    cpuKiloOpsPerMs = cpuKiloOpsPerMs,
    multiCoreKiloOpsPerMs = multiCoreKiloOpsPerMs,
    memoryBandwidthMbps = memoryBandwidthMbps,
)
