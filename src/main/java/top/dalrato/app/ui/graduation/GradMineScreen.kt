/*
 * Lists the current user's uploaded graduation photos with their review status. GradMineScreen
 * builds a GradMineViewModel from the given repository and collects its uiState. It then shows a
 * loading ring, an error with retry, an empty message, or a lazy list of MineUploadRow cards. The
 * Scaffold content is registered as a haze source, and KyTopBar is drawn over it using the same
 * HazeState. reviewLabel maps the raw status string to the label used by both the row's detail
 * text and its status chip.
 */
package top.dalrato.app.ui.graduation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.GradMineAsset
import top.dalrato.app.data.repository.GraduationRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.brandSecondary
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.gradientBorder
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.softShadow

/**
 * 我的上传：列出自己上传的照片及其审核状态。
 */
@Composable
fun GradMineScreen(repository: GraduationRepository, onBack: () -> Unit) {
    // The factory only runs when the owner has no instance yet, so recompositions reuse the same
    // view model and its loaded state.
    val vm: GradMineViewModel =
        viewModel(factory = GradMineViewModel.factory(repository))
    // Collection pauses while the lifecycle is below STARTED, so no updates arrive while the
    // screen is in the background.
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Remembered so the Scaffold's hazeSource and the overlaid top bar keep sharing one HazeState
    // across recompositions.
    val hazeState = remember { HazeState() }
    // Used as the list's top content padding, so the first card starts below the overlaid bar
    // while later cards can still scroll under it.
    val topPad = topBarSpace()
    Box(modifier = Modifier.fillMaxSize()) {
    // Insets are zeroed because spacing is applied by hand through topPad and bottomBarSpace().
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f)
            .hazeSource(hazeState),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        when {
            // Branch order matters: the spinner and the error only replace the screen while
            // nothing has loaded. For example, isLoading true with 3 assets falls through to the
            // list, so a refresh keeps the cards visible.
            state.isLoading && state.assets.isEmpty() ->
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    KyProgressRing()
                }
            // state is a delegated property, so errorMessage is read again here, and the elvis
            // supplies the non-null String that ErrorRetry needs.
            state.errorMessage != null && state.assets.isEmpty() ->
                Box(Modifier.padding(inner)) { ErrorRetry(state.errorMessage ?: "", vm::retry) }
            // Reached only when the list is empty and there is neither a load in progress nor an
            // error.
            state.assets.isEmpty() ->
                Box(Modifier.padding(inner)) { EmptyState("还没有上传过照片") }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(12.dp, topPad, 12.dp, bottomBarSpace()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each row's state tied to its asset when the list changes, and
                // ids must be unique because LazyColumn rejects duplicate keys.
                items(state.assets, key = { it.id }) { asset -> MineUploadRow(asset) }
            }
        }
    }
    // Placed after the Scaffold in the same Box so it draws on top, pinned to the top centre.
    KyTopBar("我的上传", onBack, modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}

/**
 * Renders one upload as a card: a 64dp preview, the class name with a review detail line, and a
 * coloured status chip at the end.
 */
@Composable
private fun MineUploadRow(asset: GradMineAsset) {
    val dark = isDarkScheme()
    // The shadow is black and stronger (0.4) in dark mode, and brand-tinted and faint (0.11) in
    // light mode.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .softShadow(color = if (dark) Color.Black else brandPrimary, cornerRadius = 18.dp,
                alpha = if (dark) 0.4f else 0.11f, offsetY = 12.dp, spread = 4.dp)
            .clip(KyShapes.card)
            .background(MaterialTheme.colorScheme.surface)
            .cardGlowBorder(KyShapes.card)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // 优先用缩略图，没有时退回原图路径
        val previewUrl = resolveMediaUrl(asset.thumbnailPath ?: asset.filePath)
        Box(
            modifier = Modifier.size(64.dp).clip(KyShapes.media)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // When resolveMediaUrl gives null, only the surfaceVariant placeholder square is
            // shown.
            if (previewUrl != null) {
                AsyncImage(
                    model = previewUrl,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(KyShapes.media),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A missing or blank class name falls back to the generic album title.
            Text(
                text = asset.classInfo?.name?.takeIf { it.isNotBlank() } ?: "班级相册",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
            // 被拒时附上拒绝理由
            val reviewDetail = buildString {
                // For example, status "rejected" with reason "模糊" gives "未通过：模糊". A reason is
                // ignored for any other status, and a blank reason adds nothing.
                append(reviewLabel(asset.reviewStatus))
                val reason = asset.rejectReason
                if (!reason.isNullOrBlank() && asset.reviewStatus == "rejected") {
                    append("：").append(reason)
                }
            }
            Text(
                text = reviewDetail,
                color = when (asset.reviewStatus) {
                    "approved" -> MaterialTheme.colorScheme.primary
                    "rejected" -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 审核状态标签
        val statusChipShape = KyShapes.chip
        // The chip uses the same three-way status split as the detail text: primary container for
        // approved, error container for rejected, and surfaceVariant otherwise.
        Box(
            modifier = Modifier
                .clip(statusChipShape)
                .background(
                    when (asset.reviewStatus) {
                        "approved" -> MaterialTheme.colorScheme.primaryContainer
                        "rejected" -> MaterialTheme.colorScheme.errorContainer
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    },
                )
                .gradientBorder(
                    1.dp,
                    Brush.verticalGradient(listOf(
                        brandPrimary.copy(alpha = 0.3f),
                        brandSecondary.copy(alpha = 0.06f),
                    )),
                    statusChipShape,
                )
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text(
                text = reviewLabel(asset.reviewStatus),
                color = when (asset.reviewStatus) {
                    "approved" -> MaterialTheme.colorScheme.onPrimaryContainer
                    "rejected" -> MaterialTheme.colorScheme.onErrorContainer
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    }
}

/**
 * Matching is exact and case-sensitive, so any status other than "approved" or "rejected",
 * including an unknown or empty one, shows as pending.
 */
private fun reviewLabel(status: String): String = when (status) {
    "approved" -> "已通过"
    "rejected" -> "未通过"
    else -> "审核中"
}
