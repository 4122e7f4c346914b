/*
 * Shows a settings screen with three buttons, each of which exports one kind of the user's data as
 * JSON into a file the user picks. A click first stores the kind string in saveable state and then
 * opens the system create-document picker with a dated file name. The picker callback reads and
 * clears that kind, fetches the text on the IO dispatcher and writes it to the returned URI.
 * Success and errors both appear in the snackbar. The top bar floats over the scaffold and shares
 * a haze state with it, so the bar can blur the content beneath.
 */
package top.dalrato.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.dalrato.app.data.export.DataExporter
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 个人数据导出页。支持三类数据：发布的帖子、收藏、评论。
 *
 * 完整流程：按钮触发 SAF ([ActivityResultContracts.CreateDocument])选定目标 URI → 调
 * [DataExporter.fetch] 拉数据 → 写入用户指定文件。
 */
@Composable
fun ExportDataScreen(
    exporter: DataExporter,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Saved across recreation, since the picker's result can arrive in a recreated activity.
    var pendingKind by rememberSaveable { mutableStateOf<String?>(null) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val kind = pendingKind
        // Cleared before the result is checked, so a cancelled picker leaves no stale kind behind
        // for a later result to reuse.
        pendingKind = null
        // A null uri means the picker was dismissed. Nothing is written and no snackbar appears.
        if (uri == null || kind == null) return@rememberLauncherForActivityResult
        // The coroutine belongs to the composition's scope, so leaving the screen cancels an
        // export that is still running.
        scope.launch {
            try {
                // The text is fetched before the file is opened. If fetch throws, the output
                // stream is never opened, and the exception goes straight to the catch block.
                val text = withContext(Dispatchers.IO) {
                    exporter.fetch(kind)
                }
                withContext(Dispatchers.IO) {
                    // A null stream becomes an exception so it reaches the same snackbar path as
                    // any other failure.
                    val out = context.contentResolver.openOutputStream(uri)
                        ?: throw IllegalStateException("无法写入所选文件")
                    // use closes the stream even if the write throws. The whole text is encoded as
                    // UTF-8 in memory and written in one call.
                    out.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                }
                // Runs after withContext returns, back on the scope's own context. showSnackbar
                // suspends until the message is dismissed.
                snackbar.showSnackbar("已导出到所选位置")
            } catch (e: Exception) {
                // Shows the exception's own message if it has one. The generic text appears only
                // when the message is null.
                snackbar.showSnackbar(e.message ?: "导出失败")
            }
        }
    }

    // The same state goes to hazeSource on the scaffold and to KyTopBar, linking the bar's effect
    // to the content scrolled under it.
    val hazeState = remember { HazeState() }
    // Used as the column's top padding so the first item starts below the overlaid top bar.
    val topInset = topBarSpace()

    // The Box stacks the top bar over the scaffold instead of placing it in the scaffold's topBar
    // slot.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .aurora(
                    color = brandPrimary,
                    alpha = if (isDarkScheme()) 0.12f else 0.07f,
                    radiusFraction = 0.9f,
                    centerY = 0.2f,
                    centerX = 0f,
                )
                .hazeSource(hazeState),
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = topInset, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "导出的文件为 JSON，保存位置由系统文件选择器决定。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                // Each button sets pendingKind before launching. That exact string is what
                // exporter.fetch later receives, e.g. "posts" with a suggested name like
                // dalrato-posts-2024-05-01.json.
                ExportButton("导出我发布的帖子") {
                    pendingKind = "posts"
                    launcher.launch("dalrato-posts-${todayStamp()}.json")
                }
                Spacer(Modifier.height(10.dp))
                ExportButton("导出我的收藏") {
                    pendingKind = "favorites"
                    launcher.launch("dalrato-favorites-${todayStamp()}.json")
                }
                Spacer(Modifier.height(10.dp))
                ExportButton("导出我的评论") {
                    pendingKind = "comments"
                    launcher.launch("dalrato-comments-${todayStamp()}.json")
                }
            }
        }
        KyTopBar(
            title = "导出我的数据",
            onBack = onBack,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
        )
    }
}

/**
 * Thin wrapper so all three buttons share one call shape.
 */
@Composable
private fun ExportButton(label: String, onClick: () -> Unit) {
    KyGradientButton(text = label, onClick = onClick)
}

/**
 * LocalDate.toString gives an ISO yyyy-MM-dd date in the device's default time zone.
 */
private fun todayStamp(): String = LocalDate.now().toString()
