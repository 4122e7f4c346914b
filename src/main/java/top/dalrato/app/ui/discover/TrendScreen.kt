/*
 * Shows a topic-trend page: one repository call fills remembered state, and that state picks a
 * loading, failure, empty or content view inside a LazyColumn. The content view is a top-ten bar
 * chart card followed by a clickable ranking of every item. One maxCount, computed from all items,
 * goes to both TrendBarRow and TrendRankRow, so bars in the chart and in the list use the same
 * scale. A HazeState links the Scaffold, marked as the haze source, to the KyTopBar drawn above it
 * in the same Box.
 */
package top.dalrato.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.data.model.TrendItem
import top.dalrato.app.data.repository.HomeWidgetRepository
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.SectionTitle
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.listEntrance
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.BrandPrimary
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.isDarkScheme

/** 话题趋势页：热度前十柱状图 + 话题排行列表。 */
@Composable
fun TrendScreen(
    repository: HomeWidgetRepository,
    onBack: () -> Unit,
    onTagClick: (String) -> Unit,
) {
    // Reassigning this list triggers recomposition, which rebuilds the LazyColumn items from the
    // new value.
    var trends by remember { mutableStateOf<List<TrendItem>>(emptyList()) }
    var failed by remember { mutableStateOf(false) }
    // loaded is set only on success and failed only on failure, and neither is ever reset, so both
    // being false means the request is still pending.
    var loaded by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) starts once when the screen enters composition and does not restart on
    // recomposition. An exception thrown by trends() is caught here and only sets failed. A
    // successful empty reply sets loaded with an empty list, which leads to the "还没有话题" branch.
    LaunchedEffect(Unit) { runCatching { repository.trends() }.onSuccess { trends = it; loaded = true }.onFailure { failed = true } }

    // The same instance is passed to hazeSource on the Scaffold and to KyTopBar, so the bar can
    // blur the content that scrolls under it.
    val hazeState = remember { HazeState() }
    // The Box stacks KyTopBar over the Scaffold instead of putting it in the Scaffold's topBar
    // slot, so the list can scroll behind the bar.
    Box(Modifier.fillMaxSize()) {
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .aurora(BrandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.85f, 0f)
            .hazeSource(hazeState),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        val topPad = topBarSpace()
        // The top content padding of topBarSpace() keeps the first item clear of the overlaid bar.
        // The bottom padding reserves bottomBarSpace() plus 16 dp.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 12.dp, top = topPad, end = 12.dp, bottom = bottomBarSpace() + 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when {
                // Order matters: loading, failure and an empty reply each come first, so only a
                // list that has loaded with entries reaches the else branch.
                !loaded && !failed -> item {
                    Box(Modifier.fillMaxWidth().padding(top = 72.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // trends is assigned only in onSuccess, so whenever failed is true the list is
                // still empty and this branch shows.
                failed && trends.isEmpty() -> item {
                    Column(Modifier.fillMaxWidth().padding(top = 72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("加载失败", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Reached only after a successful load that returned no items.
                trends.isEmpty() -> item {
                    Column(Modifier.fillMaxWidth().padding(top = 72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("还没有话题", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                else -> {
                    // maxOf cannot throw here because this branch needs a non-empty list.
                    // coerceAtLeast(1) keeps the divisor at one or more: counts [0, 0] give
                    // maxCount 1, so the chart bars have zero width.
                    val maxCount = trends.maxOf { it.count }.coerceAtLeast(1)
                    // Keys built from tags have to be unique within the LazyColumn, so each tag
                    // may appear only once in the list. The fixed keys "chart" and "rankTitle"
                    // must not collide with any "trend_" key.
                    item(key = "chart") {
                        Column(Modifier.listEntrance(0)) {
                            SectionTitle("热度前十")
                            KyCard {
                                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                                    // take(10) returns fewer rows when the list is shorter. Rank
                                    // is the 1-based position in the list order the repository
                                    // returned.
                                    trends.take(10).forEachIndexed { i, t -> TrendBarRow(rank = i + 1, tag = t.tag, count = t.count, maxCount) }
                                }
                            }
                        }
                    }
                    item(key = "rankTitle") { SectionTitle("热门话题排行") }
                    // Ranks follow list order, not count. listEntrance(index) staggers the
                    // entrance by position, and a tap passes the raw tag (without "#") to
                    // onTagClick.
                    itemsIndexed(trends, key = { _, t -> "trend_${t.tag}" }) { index, t ->
                        TrendRankRow(
                            rank = index + 1,
                            trend = t,
                            maxCount = maxCount,
                            modifier = Modifier.listEntrance(index).clickable { onTagClick(t.tag) },
                        )
                    }
                }
            }
        }
    }
    // Declared after the Scaffold, so it is drawn on top, pinned to the top centre of the Box.
    KyTopBar(title = "话题趋势", onBack = onBack, modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}

/** 热度前十横向柱：柱长按 count 占最大值的比例绘制。 */
@Composable
private fun TrendBarRow(rank: Int, tag: String, count: Int, maxCount: Int) {
    // The rank, tag and count columns have fixed widths of 20, 96 and 28 dp, so the bars in all
    // rows line up. The bar track takes the leftover width through weight(1f).
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Ranks 1 to 3 use the primary colour, and lower ranks use the muted variant.
        Text(
            text = rank.toString(),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = if (rank <= 3) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(20.dp),
        )
        Text(
            text = "#$tag",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.width(96.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The track is a full-length rounded background, and the filled bar inside it is measured
        // against the track's width.
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .clip(KyShapes.chip)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        ) {
            // The fraction has no lower bound here. For example, count 30 with maxCount 120 gives
            // 0.25, a quarter of the track. Count 0 draws nothing, and count equal to maxCount
            // fills the track.
            Box(
                Modifier
                    .fillMaxWidth(count / maxCount.toFloat())
                    .height(8.dp)
                    .clip(KyShapes.chip)
                    .background(BrandGradients.primaryH),
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = count.toString(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            modifier = Modifier.width(28.dp),
        )
    }
}

/**
 * Draws one ranking card: a rank badge, the tag with a thin proportional bar, and an icon plus
 * post count in the rank's colour.
 */
@Composable
fun TrendRankRow(rank: Int, trend: TrendItem, maxCount: Int, modifier: Modifier = Modifier) {
    // 前三名使用固定奖牌色，其余为主色
    val rankColor = when (rank) {
        1 -> Color(0xFFF59E0B)
        2 -> Color(0xFF94A3B8)
        3 -> Color(0xFFCE9155)
        else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
    }
    KyCard(modifier = modifier, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Ranks 1 to 3 get the gradient badge with white text. Other ranks get a 10% primary
            // tint with primary text.
            Box(
                Modifier
                    .size(26.dp)
                    .clip(KyShapes.chip)
                    .let { m -> if (rank <= 3) m.background(BrandGradients.primaryH) else m.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)) },
                contentAlignment = Alignment.Center
            ) {
                Text(text = "$rank", fontWeight = FontWeight.Bold,
                    color = if (rank <= 3) Color.White else MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(text = "#${trend.tag}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
                // Float division comes before the clamp to [0.08, 1]. A count of 0 against 120
                // gives 0, raised to 0.08, so every row shows a short stub. A count above maxCount
                // is capped at full width.
                Box(
                    Modifier
                        .fillMaxWidth((trend.count.toFloat() / maxCount).coerceIn(0.08f, 1f))
                        .height(4.dp)
                        .clip(KyShapes.chip)
                        .background(BrandGradients.primaryH),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The icon is decorative (null contentDescription) and shares rankColor with the count
            // text after it.
            Icon(
                imageVector = if (rank <= 3) Icons.Filled.LocalFireDepartment else Icons.Filled.Tag,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = rankColor,
            )
            Spacer(Modifier.width(4.dp))
            // The count is shown with the unit "帖" appended after a space.
            Text(text = "${trend.count} 帖", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = rankColor)
        }
    }
}
