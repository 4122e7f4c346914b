package top.dalrato.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.chrisbanes.haze.hazeSource
import kotlin.jvm.internal.Ref
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.BenchmarkReport
import top.dalrato.app.core.prefs.DeviceBenchmark
import top.dalrato.app.core.prefs.EffectsTier
import top.dalrato.app.core.prefs.GlassPreset
import top.dalrato.app.core.prefs.PerformanceSettings
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.SectionTitle

private val DETECTION_STEPS = listOf("读取硬件信息", "CPU 单核测试", "CPU 多核测试", "内存带宽测试", "渲染帧率测试")

/** Step 0 shows the first stage at once; the new ticket restarts the detection effect keyed on it. */
internal fun startDetection(detectingStep: MutableIntState, detectionTicket: MutableIntState) {
    detectingStep.intValue = 0
    detectionTicket.intValue += 1
}

/** 特效档位：自动检测（本地测评 + 服务端判定）、手动档位与玻璃样式。 */
@Composable
fun PerformanceScreen(
    performanceSettings: PerformanceSettings,
    configRepository: ConfigRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val tierMode by performanceSettings.tierMode.collectAsStateWithLifecycle()
    val effectiveTier by performanceSettings.effectiveTier.collectAsStateWithLifecycle()
    val report by performanceSettings.report.collectAsStateWithLifecycle()
    val glassPreset by performanceSettings.glassPreset.collectAsStateWithLifecycle()
    // -1 while idle; otherwise the benchmark stage being run.
    val detectingStep = remember { mutableIntStateOf(-1) }
    val detectionTicket = remember { mutableIntStateOf(0) }

    LaunchedEffect(detectionTicket.intValue) {
        if (detectionTicket.intValue == 0) return@LaunchedEffect
        val result = Ref.ObjectRef<BenchmarkReport>()
        result.element = DeviceBenchmark.run(context, appJson) { detectingStep.intValue = it }
        // Without the server's judgement the local recommendation stands.
        runCatching { judgePerformanceTier(configRepository, result) }
        performanceSettings.applyReport(result.element)
        detectingStep.intValue = -1
    }

    PageScaffold(title = "特效与性能", onBack = onBack) { hazeState, topPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
            contentPadding = PaddingValues(start = 12.dp, top = topPadding, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item("tier") {
                KyCard {
                    SectionTitle("动效档位")
                    Text("当前：${effectiveTier.label} · ${effectiveTier.description}", style = MaterialTheme.typography.bodySmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        KyFilterPill("自动", tierMode == PerformanceSettings.MODE_AUTO, performanceSettings::setAutoMode)
                        EffectsTier.entries.forEach { tier ->
                            KyFilterPill(tier.label, performanceSettings.isManual() && effectiveTier == tier, { performanceSettings.setManualTier(tier) })
                        }
                    }
                }
            }
            item("detect") {
                KyCard {
                    SectionTitle("自动检测")
                    val step = detectingStep.intValue
                    if (step >= 0) {
                        Text("检测中：${DETECTION_STEPS[step.coerceIn(DETECTION_STEPS.indices)]}…")
                    } else {
                        report?.let { r ->
                            Text("评分 ${r.score} · 推荐「${r.tier.label}」（${r.tierSource}）", style = MaterialTheme.typography.bodyMedium)
                            if (r.tierReason.isNotBlank()) Text(r.tierReason, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    KyGradientButton(
                        text = if (report == null) "开始检测" else "重新检测",
                        onClick = PerformanceStartDetectionRef(detectingStep, detectionTicket),
                        enabled = step < 0,
                        isLoading = step >= 0,
                    )
                }
            }
            item("glass") {
                KyCard {
                    SectionTitle("玻璃样式")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GlassPreset.entries.forEach { preset ->
                            KyFilterPill(preset.label, glassPreset == preset, { performanceSettings.setGlassPreset(preset) })
                        }
                    }
                    Text(glassPreset.description, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
