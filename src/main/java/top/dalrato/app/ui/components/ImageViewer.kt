/*
 * Shows a list of image URLs in a full-screen dialog, with a close button and a page counter. Two
 * animatables multiply into one visibility progress: one runs from 0 to 1 on entry and the other
 * from 1 to 0 on exit. That progress drives the content scale and both alphas. A vertical drag
 * offset feeds the same values. Back press, close button and a long enough drag only set the
 * exiting flag, and onDismiss runs after the exit animation finishes.
 */
package top.dalrato.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.rememberAsyncImagePainter
import net.engawapg.lib.zoomable.rememberZoomState
import net.engawapg.lib.zoomable.zoomable

/**
 * 图片查看器：左右划动切换，单指双指缩放+拖动。
 * [urls] 为页面显示顺序。带进出场动画、无边框。
 */
@Composable
fun ImageViewerDialog(
    urls: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    if (urls.isEmpty()) return
    // The early return keeps lastIndex at 0 or more, so the range is valid; for an empty list
    // lastIndex would be -1 and coerceIn would throw. An index of 7 with three urls opens page 2.
    val safeIndex = initialIndex.coerceIn(0, urls.lastIndex)

    val pagerState = rememberPagerState(
        initialPage = safeIndex,
        pageCount = { urls.size },
    )

    val density = LocalDensity.current
    val screenHeightPx = with(density) {
        LocalConfiguration.current.screenHeightDp.dp.toPx()
    }
    val enter = remember { Animatable(0f) }
    // 进场动画
    LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(260, easing = FastOutSlowInEasing))
    }

    var exiting by remember { mutableStateOf(false) }
    val exit = remember { Animatable(1f) }
    // Keyed on the flag, so further close requests while exiting do not restart the effect;
    // onDismiss fires only once exit has reached 0.
    LaunchedEffect(exiting) {
        if (exiting) {
            exit.animateTo(0f, tween(220, easing = FastOutSlowInEasing))
            onDismiss()
        }
    }

    // 下滑关闭：纵向拖动累计位移，超阈值即执行关闭退场。
    var dragY by remember { mutableStateOf(0f) }
    val dismissThresholdPx = with(density) { 140.dp.toPx() }
    // Depends on screen height, separately from the fixed 140dp threshold: a drag of 0.225 of the
    // screen height gives 0.5, and 0.45 or more gives 1.
    val dragFraction = (dragY / (screenHeightPx * 0.45f)).coerceIn(0f, 1f)

    val visibleProgress = enter.value * exit.value
    // With visibleProgress 1 and dragFraction 0.5, scale is 0.97, contentAlpha 0.65 and bgAlpha
    // 0.94 × 0.625 ≈ 0.59. At visibleProgress 0 the content sits at scale 0.85 and is fully
    // transparent.
    val scale = (0.85f + 0.15f * visibleProgress) * (1f - 0.06f * dragFraction)
    val contentAlpha = visibleProgress * (1f - 0.7f * dragFraction)
    val bgAlpha = 0.94f * visibleProgress * (1f - 0.75f * dragFraction)

    // Back press or outside tap starts the exit animation instead of closing at once.
    Dialog(
        onDismissRequest = { exiting = true },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0B0B12).copy(alpha = bgAlpha))
                .pointerInput(Unit) {
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (dragY > dismissThresholdPx) {
                                // dragY is reset below whether or not the threshold was passed, so
                                // the exit animation starts from the undragged position.
                                exiting = true
                            }
                            dragY = 0f
                        },
                        onDragCancel = { dragY = 0f },
                    ) { change, dragAmount ->
                        change.consume()
                        // Clamping at zero means upward drags never move the content; the change
                        // is marked consumed for other gesture handlers.
                        dragY = (dragY + dragAmount).coerceAtLeast(0f)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // 受整体下滑/缩放影响的内容层
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The offset follows the finger in pixels, while the scale and alpha
                        // computed above apply to the whole pager.
                        translationY = dragY
                        scaleX = scale
                        scaleY = scale
                        alpha = contentAlpha
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    ZoomablePage(url = urls[page])
                }
            }

            KyIconButton(
                onClick = { exiting = true },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp)
                    .alpha(contentAlpha),
            ) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
            }

            // The counter is one-based and hidden when there is a single image.
            if (urls.size > 1) {
                Text(
                    text = "${pagerState.currentPage + 1} / ${urls.size}",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 32.dp)
                        .alpha(contentAlpha),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun ZoomablePage(url: String) {
    // Each page remembers its own zoom state, allowing zoom up to 5x.
    val zoomState = rememberZoomState(maxScale = 5f)
    Image(
        painter = rememberAsyncImagePainter(model = url),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .zoomable(zoomState),
    )
}
