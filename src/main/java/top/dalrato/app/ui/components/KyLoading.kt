package top.dalrato.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.ShimmerBaseDark
import top.dalrato.app.ui.theme.ShimmerBaseLight
import top.dalrato.app.ui.theme.ShimmerHighlightDark
import top.dalrato.app.ui.theme.ShimmerHighlightLight
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.isDarkScheme

/** 不定进度环（默认 32dp、主色）。 */
@Composable
fun KyProgressRing(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    strokeWidth: Dp = 3.dp,
) {
    // An explicit size in the caller's modifier comes first and wins over this default.
    CircularProgressIndicator(modifier = modifier.size(32.dp), color = color, strokeWidth = strokeWidth)
}

/** 骨架占位块：底色上来回扫过一道高光。 */
@Composable
fun ShimmerBox(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(6.dp)) {
    val dark = isDarkScheme()
    val base = if (dark) ShimmerBaseDark else ShimmerBaseLight
    val highlight = if (dark) ShimmerHighlightDark else ShimmerHighlightLight
    val transition = rememberInfiniteTransition(label = "shimmer")
    val x by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmerX",
    )
    Box(
        modifier
            .clip(shape)
            .background(base)
            .background(
                Brush.linearGradient(
                    listOf(Color.Transparent, highlight, Color.Transparent),
                    start = Offset(x * 600f, 0f),
                    end = Offset(x * 600f + 600f, 0f),
                ),
            ),
    )
}

/** 信息流首屏骨架：[count] 张骨架帖子卡，从顶栏下方开始。 */
@Composable
fun FeedSkeleton(count: Int, modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxSize()
            .padding(start = 12.dp, top = topBarSpace(), end = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        repeat(count) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(KyShapes.card)
                    .background(MaterialTheme.colorScheme.surface)
                    .cardGlowBorder(KyShapes.card),
            ) {
                FeedSkeletonCard.content()
            }
        }
    }
}

/** 下拉刷新指示器（M3 默认样式，品牌配色）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KyPullRefreshIndicator(state: PullToRefreshState, isRefreshing: Boolean, modifier: Modifier = Modifier) {
    PullToRefreshDefaults.Indicator(
        state = state,
        isRefreshing = isRefreshing,
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surface,
        color = MaterialTheme.colorScheme.primary,
    )
}
