/*
 * Builds the Discover page: a scrolling list of fixed feature entry cards, followed by a trends
 * section and a hot-tags section that each appear only once their data has loaded. The screen
 * loads tags and trends once into local state, and a failed call leaves that list empty. Scaffold
 * content scrolls beneath a top bar drawn over it, and both share one HazeState so the bar can
 * blur what passes under it. EntryCard, TagChip and TrendChip are private building blocks that use
 * the same chip and card shapes and brand colours.
 */
package top.dalrato.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.TrendingUp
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

import top.dalrato.app.data.model.TagItem
import top.dalrato.app.data.model.TrendItem
import top.dalrato.app.data.repository.HomeWidgetRepository
import top.dalrato.app.data.repository.TagRepository
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.SectionTitle
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.brandSecondary
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.gradientBorder
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.softShadow

/**
 * 发现页：功能入口 + 话题趋势 + 热门标签。
 * 加载失败仅空着，绝不崩。
 */
@Composable
fun DiscoverScreen(
    tagRepository: TagRepository,
    homeWidgetRepository: HomeWidgetRepository,
    onSearchClick: () -> Unit,
    onRankingClick: () -> Unit,
    onCheckInClick: () -> Unit,
    onTagClick: (String) -> Unit,
    onGraduationClick: () -> Unit,
    onMusicClick: () -> Unit,
    onSuccessWallClick: () -> Unit,
    onTrendClick: () -> Unit = {},
    onRandomClick: () -> Unit
) {
    // Both lists start empty, so on first composition only the entry cards render; assigning a
    // loaded list recomposes the screen and reveals its section.
    var tags by remember { mutableStateOf<List<TagItem>>(emptyList()) }
    var trends by remember { mutableStateOf<List<TrendItem>>(emptyList()) }
    // The Unit key means this runs once each time the screen enters composition, not on every
    // recomposition; the two loads run one after the other, so trends wait until the tag call
    // finishes.
    LaunchedEffect(Unit) {
        // Any exception from the repository becomes an empty list, which hides the section rather
        // than crashing; 30 tags are requested, though only the first 18 are shown below.
        tags = runCatching { tagRepository.hotTags(30) }.getOrDefault(emptyList())
        trends = runCatching { homeWidgetRepository.trends() }.getOrDefault(emptyList())
    }

    // Remembered so the same state object links hazeSource on the Scaffold and the overlaid
    // KyTopBar across recompositions.
    val hazeState = remember { HazeState() }
    // Used as top content padding so the first card starts below the overlaid bar instead of
    // hidden under it, while still scrolling beneath it.
    val topSpace = topBarSpace()
    // Box stacking order matters: children drawn later sit on top, so the top bar declared after
    // the Scaffold covers the list.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Insets are zeroed and the container is transparent, so the aurora background shows
        // through; the aurora's second argument is 0.12 in dark scheme and 0.07 otherwise. Spacing
        // for the system bars comes only from topSpace and bottomBarSpace() plus 72.dp of extra
        // bottom room.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
            // 无 topBar：顶栏在下方叠放
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(
                    start = 0.dp, top = topSpace, end = 0.dp,
                    bottom = bottomBarSpace() + 72.dp
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each entry card is a separate lazy item with the same 16.dp side padding; the
                // order of these items is the order shown on screen.
                item {
                    EntryCard(
                        icon = Icons.Filled.Search,
                        title = "搜索",
                        subtitle = "按关键词找帖子或用户",
                        onClick = onSearchClick,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                item {
                    EntryCard(
                        icon = Icons.Filled.EmojiEvents,
                        title = "排行榜",
                        subtitle = "本周 / 本月 / 总榜的用户榜与被表白榜",
                        onClick = onRankingClick,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                item {
                    EntryCard(
                        icon = Icons.Filled.Today,
                        title = "签到",
                        subtitle = "每日签到累计活跃度",
                        onClick = onCheckInClick,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                item {
                    EntryCard(
                        icon = Icons.Filled.PhotoLibrary,
                        title = "时光相册",
                        subtitle = "按班级归档的毕业照片与视频",
                        onClick = onGraduationClick,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                item {
                    EntryCard(
                        icon = Icons.Filled.MusicNote,
                        title = "音乐",
                        subtitle = "站内公开歌单，可后台播放",
                        onClick = onMusicClick,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                item {
                    EntryCard(
                        icon = Icons.Filled.Star,
                        title = "成功墙",
                        subtitle = "表白成功的帖子都在这儿",
                        onClick = onSuccessWallClick,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                item {
                    EntryCard(
                        icon = Icons.Filled.Shuffle,
                        title = "随便看看",
                        subtitle = "随机打开一条帖子",
                        onClick = onRandomClick,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                // Checked during composition, so this section appears only after the trends load
                // returns a non-empty list.
                if (trends.isNotEmpty()) {
                    // 话题趋势：标题 + 入口卡（点进趋势榜），副标题取前 3 条
                    item {
                        Column {
                            SectionTitle("话题趋势")
                            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                                // The subtitle joins at most the first three trends with two
                                // spaces; for example tags a, b, c, d with counts 5, 3, 2, 1 give
                                // "#a 5  #b 3  #c 2", and a single trend gives just "#a 5".
                                EntryCard(
                                    icon = Icons.Filled.TrendingUp,
                                    title = "话题趋势榜",
                                    subtitle = trends.take(3).joinToString("  ") { "#${it.tag} ${it.count}" },
                                    onClick = onTrendClick
                                )
                            }
                        }
                    }
                }
                // Like trends, the tag section stays absent while the list is empty or after a
                // failed load.
                if (tags.isNotEmpty()) {
                    item {
                        Column {
                            SectionTitle("热门标签")
                            FlowRow(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // At most 18 of the loaded tags are laid out, wrapping across
                                // rows; the click passes the bare tag name, without the "#" shown
                                // on the chip.
                                tags.take(18).forEach { tag ->
                                    TagChip(tag = tag, onClick = { onTagClick(tag.name) })
                                }
                            }
                        }
                    }
                }
            }
        }
        // 顶栏叠放在 Scaffold 之上
        KyTopBar("发现", modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}

/**
 * Capsule with the heat gradient filling the chip shape; clip comes before background so the fill
 * follows the rounded shape, and clickable comes before padding so the whole padded area responds
 * to taps.
 */
@Composable
private fun TrendChip(text: String, onClick: () -> Unit) {
    // 热点胶囊：heat 渐变底 + 白字
    Box(
        modifier = Modifier
            .clip(KyShapes.chip)
            .background(BrandGradients.heat)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps the capsule to a single line of text whatever the text length.
        Text(text = text, color = Color.White, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Capsule for one tag on a surface fill, with a 1.dp vertical gradient border fading from
 * brandPrimary at 0.28 alpha to brandSecondary at 0.06 alpha, traced on the same chip shape used
 * for clipping.
 */
@Composable
private fun TagChip(tag: TagItem, onClick: () -> Unit) {
    // 标签胶囊：极淡渐变描边 + 主色字
    Box(
        modifier = Modifier
            .clip(KyShapes.chip)
            .background(MaterialTheme.colorScheme.surface)
            .gradientBorder(
                1.dp,
                Brush.verticalGradient(listOf(brandPrimary.copy(alpha = 0.28f), brandSecondary.copy(alpha = 0.06f))),
                KyShapes.chip
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "#${tag.name}", color = MaterialTheme.colorScheme.primary, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Full-width tappable card with a round gradient icon, a title and a subtitle. The caller's
 * modifier is applied first, so padding passed in sits outside the shadow, background and click
 * area.
 */
@Composable
private fun EntryCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once and reused for both the glow colour and the shadow strength below.
    val dark = isDarkScheme()
    val glow = if (dark) Color.Black else brandPrimary // 暗色用黑影 / 浅色用主色光晕
    // softShadow is applied before clip so the shadow can extend past the card edge instead of
    // being cut off; its strength is 0.42 in dark scheme and 0.13 in light.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .softShadow(glow, 20.dp, if (dark) 0.42f else 0.13f, 14.dp, 6.dp)
            .clip(KyShapes.card)
            .background(MaterialTheme.colorScheme.surface)
            .cardGlowBorder(KyShapes.card)
            .clickable(onClick = onClick)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Icon and text are centred vertically against each other, so a long subtitle keeps the
        // icon centred against the text block.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 圆图标容器：渐变底白图标
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(BrandGradients.primaryDiag),
                contentAlignment = Alignment.Center
            ) {
                // No content description is given; the title text next to it carries the meaning.
                Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the 44.dp icon and 12.dp
            // spacer, so long subtitles wrap inside the card instead of pushing past it.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text(text = subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
