/*
 * Holds the effects-tier and glass-preset settings as StateFlows that are seeded from SecurePrefs
 * at construction and written back by each setter. The effective tier is derived from the mode,
 * the manual tier, the stored benchmark report and a startup heuristic. It is recomputed after
 * every change that can affect it.
 */
package top.dalrato.app.core.prefs

import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * 动效档位设置：模式(auto/manual) + 手选档 + 体检报告 + 解析后有效档，本地持久化。
 */
class PerformanceSettings(
  private val prefs: SecurePrefs,
  private val json: Json = Json { ignoreUnknownKeys = true },
) {
  // Initializers run top to bottom, and resolveTier reads this flow, the manual tier, the report
  // and heuristicTier, so _effectiveTier must stay declared after all of them.
  private val _tierMode = MutableStateFlow(readMode())
  val tierMode: StateFlow<String> = _tierMode.asStateFlow()

  private val _manualTier = MutableStateFlow(EffectsTier.fromKey(prefs.readManualEffectsTier()))
  val manualTier: StateFlow<EffectsTier> = _manualTier.asStateFlow()

  private val _report = MutableStateFlow<BenchmarkReport?>(loadReport())
  val report: StateFlow<BenchmarkReport?> = _report.asStateFlow()

  private val _glassPreset = MutableStateFlow(GlassPreset.fromKey(prefs.readGlassPreset()))
  val glassPreset: StateFlow<GlassPreset> = _glassPreset.asStateFlow()

  // 快速启发式档位，无体检报告时使用（仅启动期计算；体检完成后 applyReport 覆盖）。
  private val heuristicTier: EffectsTier = quickHeuristicTier()

  /** 有效档位：auto=体检优先（无则快速启发式）；manual=手选。 */
  private val _effectiveTier =
    MutableStateFlow(resolveTier())
  val effectiveTier: StateFlow<EffectsTier> = _effectiveTier.asStateFlow()

  fun isManual(): Boolean = _tierMode.value == MODE_MANUAL

  // Switches to manual mode as well as storing the tier, so picking a tier always overrides the
  // benchmark result.
  fun setManualTier(tier: EffectsTier) {
    _manualTier.value = tier
    _tierMode.value = MODE_MANUAL
    prefs.saveManualEffectsTier(tier.key)
    prefs.saveEffectsTierMode(MODE_MANUAL)
    _effectiveTier.value = resolveTier()
  }

  fun setAutoMode() {
    _tierMode.value = MODE_AUTO
    prefs.saveEffectsTierMode(MODE_AUTO)
    _effectiveTier.value = resolveTier()
  }

  // The report is stored even in manual mode, but the effective tier only changes when the mode is
  // auto.
  fun applyReport(report: BenchmarkReport) {
    _report.value = report
    prefs.saveBenchmarkReportJson(report.toJson(json))
    _effectiveTier.value = resolveTier()
  }

  fun setGlassPreset(preset: GlassPreset) {
    _glassPreset.value = preset
    prefs.saveGlassPreset(preset.key)
  }

  // Anything other than the stored manual string, including null, reads as auto.
  private fun readMode(): String =
    if (prefs.readEffectsTierMode() == MODE_MANUAL) MODE_MANUAL else MODE_AUTO

  private fun loadReport(): BenchmarkReport? =
    prefs.readBenchmarkReportJson()?.let { BenchmarkReport.fromJson(it, json) }

  private fun resolveTier(): EffectsTier =
    if (_tierMode.value == MODE_MANUAL) _manualTier.value
    else _report.value?.tier ?: heuristicTier

  /** 启动期快速启发式（仅无体检报告时使用）：按 SDK 版本与 CPU 核数估计档位。 */
  private fun quickHeuristicTier(): EffectsTier {
    val cores = Runtime.getRuntime().availableProcessors()
    return when {
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> EffectsTier.BALANCED
      // Example: API 31 with 6 cores gives BALANCED, and API 33 with 8 cores gives ULTRA. Any
      // device below API 31 gives BALANCED whatever its core count.
      cores <= 4 -> EffectsTier.SMOOTH
      cores >= 8 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> EffectsTier.ULTRA
      else -> EffectsTier.BALANCED
    }
  }

  companion object {
    const val MODE_AUTO = "auto"
    const val MODE_MANUAL = "manual"
  }
}
