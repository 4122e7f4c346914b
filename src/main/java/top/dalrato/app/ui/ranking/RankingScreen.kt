/*
 * Draws a ranking screen from the state of a `RankingViewModel` built from the given repository.
 * Two tabs choose the ranking type and three pills choose the period, and both changes go to the
 * view model. Below them the screen shows one of four things: a loading skeleton, an error with
 * retry, an empty message, or the list. When there are at least three items, the first three go on
 * a 2-1-3 podium and the rest become rows keyed by rank. One `HazeState` links the Scaffold, as
 * the haze source, to the top bar drawn above it.
 */
package top.dalrato.app.ui.ranking

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.RankingItem
import top.dalrato.app.data.repository.RankingRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.ShimmerBox
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.rankBronze
import top.dalrato.app.ui.theme.rankGold
import top.dalrato.app.ui.theme.rankSilver
import top.dalrato.app.ui.theme.softShadow

@Composable
fun RankingScreen(
    repository: RankingRepository,
    onBack: () -> Unit,
    onUserClick: (Int) -> Unit,
) {
    // `viewModel()` calls the factory only when this owner has no `RankingViewModel` yet, so later
    // recompositions reuse that instance. A different repository passed in later is not picked up.
    val viewModel: RankingViewModel = viewModel(factory = RankingViewModel.factory(repository))
    // State is collected only while the lifecycle is at least STARTED, and each new state
    // recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The remembered `HazeState` survives recomposition. It must be the same object given to
    // `hazeSource` and to `KyTopBar`, so the bar can blur the content scrolling beneath it.
    val hazeState = remember { HazeState() }
    // The content is padded down by this amount because the top bar is overlaid on it rather than
    // placed in the Scaffold's top bar slot.
    val topBarSpace = topBarSpace()

    // Children of the Box are drawn in order, so the top bar declared after the Scaffold sits on
    // top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Insets are zeroed and the container is transparent so the aurora background shows
        // through. Spacing comes only from `topBarSpace` and `bottomBarSpace`.
        Scaffold(
            modifier =
                Modifier.fillMaxSize()
                    .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f)
                    .hazeSource(state = hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { innerPadding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding).padding(top = topBarSpace)
            ) {
                // The lambda is remembered per view model so its identity stays stable and does
                // not force the tabs to recompose on every state change.
                RankingTypeTabs(
                    current = uiState.type,
                    onSelect = remember(viewModel) { { viewModel.switchType(it) } },
                )
                // Each pill is selected when `uiState.period` equals its key, so these keys must
                // match the values the state holds. If none matches, no pill is highlighted.
                Row(
                    modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each key is passed unchanged to `switchPeriod` when its pill is tapped.
                    listOf("week" to "本周", "month" to "本月", "all" to "总榜").forEach { (key, label) ->
                        KyFilterPill(label, uiState.period == key, { viewModel.switchPeriod(key) })
                    }
                }

                when {
                    // Branch order sets priority. Loading wins over an error, and an error wins
                    // over an empty list, so an `errorMessage` left over while loading still shows
                    // the skeleton.
                    uiState.isLoading -> RankingSkeleton()
                    // The elvis is needed only because a property read through the `uiState`
                    // delegate cannot be smart-cast. This branch has already checked that the
                    // message is non-null.
                    uiState.errorMessage != null ->
                        ErrorRetry(uiState.errorMessage ?: "", remember(viewModel) { { viewModel.retry() } })
                    // This branch is reached only after a load that ended with no error and no
                    // items.
                    uiState.items.isEmpty() -> EmptyState("榜单还没有数据")
                    else -> {
                        // With 10 items the podium takes ranks 1–3 and the list shows the other 7.
                        // With 1 or 2 items there is no podium and every item becomes a row.
                        val showPodium = uiState.items.size >= 3
                        // Dropping the first three stops the podium entries from appearing again
                        // as rows.
                        val listRows = if (showPodium) uiState.items.drop(3) else uiState.items
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding =
                                PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = bottomBarSpace()),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The podium is the first lazy item, so it scrolls away together with
                            // the list.
                            if (showPodium) {
                                // This String key cannot collide with the Int rank keys used for
                                // the rows.
                                item(key = "podium") {
                                    PodiumSection(
                                        top3 = uiState.items.take(3),
                                        isUserRank = uiState.type == "user",
                                        onItemClick = { item -> item.user?.let { onUserClick(it.id) } },
                                    )
                                }
                            }
                            // Keys come from `rank`, so ranks must be unique within `listRows`.
                            // `LazyColumn` throws when two items share a key.
                            items(listRows, key = { it.rank }) { item ->
                                RankingRow(
                                    item = item,
                                    isUserRank = uiState.type == "user",
                                    onClick = { item.user?.let { onUserClick(it.id) } },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Declared last so it overlays the Scaffold and stays pinned to the top while the list
        // scrolls under it.
        KyTopBar(
            title = "排行榜",
            onBack = onBack,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
        )
    }
}

/**
 * A two-segment switch with a gradient indicator that slides under the selected tab. The indicator
 * is drawn first and the labels on top of it.
 */
@Composable
private fun RankingTypeTabs(current: String, onSelect: (String) -> Unit) {
    val tabs = listOf("user" to "表白王", "target" to "被表白榜")
    // `indexOfFirst` returns -1 for an unknown type. Clamping to 0 keeps the indicator offset
    // non-negative, which places it under the first tab.
    val selectedIndex = tabs.indexOfFirst { it.first == current }.coerceAtLeast(0)
    BoxWithConstraints(
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = 12.dp, top = 4.dp, end = 12.dp)
                .clip(KyShapes.chip)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(4.dp)
                .height(44.dp)
    ) {
        // `maxWidth` is measured inside both the 12dp side padding and the 4dp inner padding. On a
        // 360dp screen that is 360 − 24 − 8 = 328dp, so each tab is 164dp wide.
        val tabWidth = maxWidth / tabs.size
        // The spring animates toward `tabWidth * selectedIndex`, which is 0dp or 164dp in the
        // example above. A damping ratio below 1 gives a slight overshoot.
        val indicatorOffset by
            animateDpAsState(
                targetValue = tabWidth * selectedIndex,
                animationSpec = spring(dampingRatio = 0.75f, stiffness = 500f),
                label = "rankTypeSlider",
            )
        // Declared before the Row so the labels draw over the gradient. Its width equals one
        // weighted tab, so it lines up exactly with a segment.
        Box(
            modifier =
                Modifier.offset(x = indicatorOffset)
                    .width(tabWidth)
                    .fillMaxHeight()
                    .clip(KyShapes.chip)
                    .background(BrandGradients.primaryH)
        )
        // Equal `weight(1f)` cells split the same width that `tabWidth` divides, keeping the hit
        // areas aligned with the indicator.
        Row(modifier = Modifier.fillMaxSize()) {
            tabs.forEach { (type, label) ->
                val selected = current == type
                // The whole cell is the tap target, not just the label text.
                Box(
                    modifier =
                        Modifier.weight(1f).fillMaxHeight().kyClickable(1f, onClick = { onSelect(type) }),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only a tab whose type equals `current` exactly turns white and semibold.
                    Text(
                        text = label,
                        fontSize = 13.sp,
                        color =
                            if (selected) Color.White
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/** 领奖台：TOP3 按 2-1-3 排列，第 1 名居中并上移。 */
@Composable
private fun PodiumSection(
    top3: List<RankingItem>,
    isUserRank: Boolean,
    onItemClick: (RankingItem) -> Unit,
) {
    // 展示顺序：2 名(左) - 1 名(中) - 3 名(右)
    val ordered = listOf(top3.getOrNull(1), top3.getOrNull(0), top3.getOrNull(2))
    // Bottom alignment lines up the card bases. The centre card is taller because of its larger
    // icon and avatar, so it rises above the other two.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Slot index 1 holds the rank-1 item, which is why only that index is treated as the
        // centre.
        ordered.forEachIndexed { index, item ->
            if (item == null) {
                // A missing entry becomes a spacer with the same weight, so the remaining cards
                // keep their column width and position.
                Spacer(Modifier.weight(1f))
            } else {
                val isCenter = index == 1
                // The -6dp offset shifts only where the centre card is drawn. Layout size is
                // unchanged, so its neighbours do not move.
                PodiumCard(
                    item = item,
                    isUserRank = isUserRank,
                    isCenter = isCenter,
                    modifier =
                        Modifier.weight(1f).then(if (isCenter) Modifier.offset(y = (-6).dp) else Modifier),
                    onClick = { onItemClick(item) },
                )
            }
        }
    }
}

/**
 * Builds one podium card: a medal icon, an avatar with a gradient ring, a name and a stat. Medal
 * colour and icon follow `item.rank`, where 1 is gold, 2 is silver and any other rank is bronze.
 */
@Composable
private fun PodiumCard(
    item: RankingItem,
    isUserRank: Boolean,
    isCenter: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val dark = isDarkScheme()
    val medalColor =
        when (item.rank) {
            1 -> rankGold
            2 -> rankSilver
            else -> rankBronze
        }
    val medalIcon =
        when (item.rank) {
            1 -> Icons.Filled.EmojiEvents
            2 -> Icons.Filled.WorkspacePremium
            else -> Icons.Filled.MilitaryTech
        }
    val avatarSize = if (isCenter) 62.dp else 52.dp
    // `ifBlank { null }` turns an empty or whitespace-only name into null so the fallback label
    // applies. User rankings read the user's nickname, and target rankings read `targetName`.
    val displayName =
        if (isUserRank) item.user?.nickname?.ifBlank { null } ?: "用户" else item.targetName?.ifBlank { null } ?: "未具名"
    // User rankings show `likeCount` and target rankings show `count`.
    val value = if (isUserRank) item.likeCount else item.count

    // Modifier order matters here. The shadow is drawn before the clip so it can spread outside
    // the card. The clip comes before `clickable` so the ripple stays within the card shape.
    // Padding comes last so it insets only the content.
    Column(
        modifier =
            modifier
                .softShadow(
                    color = if (dark) Color.Black else medalColor,
                    cornerRadius = 20.dp,
                    alpha = if (dark) 0.4f else 0.16f,
                    spread = 12.dp,
                    offsetY = 4.dp,
                )
                .clip(KyShapes.card)
                .background(MaterialTheme.colorScheme.surface)
                .cardGlowBorder(KyShapes.card)
                .border(1.5.dp, medalColor.copy(alpha = 0.5f), KyShapes.card)
                .clickable(onClick = onClick)
                .padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The centre card gets a 26dp medal instead of 22dp, to match its larger avatar.
        Icon(medalIcon, null, Modifier.size(if (isCenter) 26.dp else 22.dp), tint = medalColor)
        Spacer(Modifier.height(8.dp))
        // 渐变环头像
        Box(
            modifier =
                Modifier.softShadow(
                        color = medalColor,
                        cornerRadius = avatarSize / 2,
                        alpha = 0.45f,
                        spread = 5.dp,
                        offsetY = 0.dp,
                    )
                    .size(avatarSize)
                    .clip(CircleShape)
                    .background(BrandGradients.primaryDiag)
                    .padding(2.5.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // The ring comes from the gradient background showing through the 2.5dp padding. A
            // 62dp avatar leaves a 57dp inner circle for the content.
            PodiumAvatarContent(item, isUserRank)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = displayName,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(3.dp))
        StatText(value)
    }
}

/** 领奖台头像：有头像显示图片，否则显示名称首字。 */
@Composable
private fun PodiumAvatarContent(item: RankingItem, isUserRank: Boolean) {
    // The avatar always comes from `item.user`, even in target rankings. A target entry with a
    // linked user can therefore show that user's picture, while its initial would come from
    // `targetName`.
    val avatarUrl = resolveMediaUrl(item.user?.avatar)
    // Takes the first character of the name. A null or blank name gives "?".
    val initial = (if (isUserRank) item.user?.nickname else item.targetName)
        ?.ifBlank { null }?.first()?.toString() ?: "?"
    // When `resolveMediaUrl` returns null, the initial is shown on the surface-variant fill
    // instead of an image.
    if (avatarUrl != null) {
        // The image fills the inner circle and is clipped by the parent's `CircleShape`.
        AsyncImage(
            model = avatarUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Text(text = initial, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shows a heart icon followed by the raw integer in the brand colour, with no grouping or
 * abbreviation.
 */
@Composable
private fun StatText(value: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Favorite, null, Modifier.size(13.dp), tint = brandPrimary)
        Spacer(Modifier.width(3.dp))
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.labelMedium,
            color = brandPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 排行列表行：编号徽章 + 头像/名称 + 数值。 */
@Composable
fun RankingRow(item: RankingItem, isUserRank: Boolean, onClick: () -> Unit) {
    // Only ranks 1–3 get a medal colour. A null colour means a neutral badge, no coloured shadow
    // and the brand colour for the card shadow in light mode.
    val medalColor =
        when (item.rank) {
            1 -> rankGold
            2 -> rankSilver
            3 -> rankBronze
            else -> null
        }
    // Rows whose entry has no user ignore taps, so `onClick` is never invoked without a user.
    val clickable = item.user != null
    val dark = isDarkScheme()
    // In dark mode every row uses a black shadow at 0.4 alpha. In light mode the shadow is tinted
    // with the medal colour or `brandPrimary`.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .softShadow(
                    color = if (dark) Color.Black else (medalColor ?: brandPrimary),
                    cornerRadius = 20.dp,
                    alpha = if (dark) 0.4f else 0.13f,
                    spread = 12.dp,
                    offsetY = 4.dp,
                )
                .clip(KyShapes.card)
                .background(MaterialTheme.colorScheme.surface)
                .cardGlowBorder(KyShapes.card)
                .clickable(enabled = clickable, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 编号徽章（自带色投影）
        Box(
            modifier =
                Modifier.then(
                        if (medalColor != null)
                            Modifier.softShadow(medalColor, 17.dp, alpha = 0.5f, spread = 4.dp, offsetY = 0.dp)
                        else Modifier
                    )
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(
                        if (medalColor != null)
                            Brush.verticalGradient(listOf(medalColor, medalColor.copy(alpha = 0.72f)))
                        else
                            Brush.verticalGradient(
                                listOf(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.surfaceVariant)
                            )
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The rank number is white on a medal badge and uses `onSurfaceVariant` on a neutral
            // one.
            Text(
                text = item.rank.toString(),
                style = MaterialTheme.typography.labelLarge,
                color = if (medalColor != null) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))

        // User rankings show an avatar, a nickname and `likeCount`. Target rankings show a name
        // column and `count`.
        if (isUserRank) {
            // 渐变环头像
            val avatarUrl = resolveMediaUrl(item.user?.avatar)
            // A 46dp ring with 2dp padding leaves a 42dp inner circle, which is why the image
            // below is sized to 42dp.
            Box(
                modifier =
                    Modifier.size(46.dp)
                        .clip(CircleShape)
                        .background(BrandGradients.primaryDiag)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (avatarUrl != null) {
                    // The image has its own circular clip as well as the parent's.
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(42.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // A person icon stands in when no avatar URL resolves.
                    Icon(Icons.Filled.Person, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                text = item.user?.nickname?.ifBlank { null } ?: "用户",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            StatText(item.likeCount)
        } else {
            // The weight lets the name column take the remaining width, keeping the stat pinned to
            // the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.targetName?.ifBlank { null } ?: "未具名",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The extra caption line appears only when the target entry has no linked user,
                // which is the same case where the row is not clickable.
                if (item.user == null) {
                    Text(
                        text = "未注册用户",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            StatText(item.count)
        }
    }
}

/** 排行加载骨架。 */
@Composable
private fun RankingSkeleton() {
    // The placeholder uses a plain Column rather than a LazyColumn because it always has a small,
    // fixed number of rows.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Draws five fixed placeholder rows whatever the expected result size.
        repeat(5) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(KyShapes.card)
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 34dp circle matches the size of the rank badge in `RankingRow`.
                ShimmerBox(Modifier.size(34.dp), CircleShape)
                Spacer(Modifier.width(12.dp))
                // The 46dp circle matches the avatar ring in `RankingRow`, so the layout does not
                // jump when real rows replace the skeleton.
                ShimmerBox(Modifier.size(46.dp), CircleShape)
                Spacer(Modifier.width(12.dp))
                // A weighted bar stands in for the name and stretches to fill the rest of the row.
                ShimmerBox(Modifier.weight(1f).height(14.dp))
            }
        }
    }
}
