/*
 * Builds the home feed screen and wires a FeedViewModel, keyed by the current user, to a
 * pull-to-refresh list, several dialogs and a glass top bar. State flows one way: uiState is
 * collected here, and side effects read it to trigger paging, a check-in refresh on return, a
 * scroll back to the top after a sort or category switch, and a delayed popup announcement. User
 * actions go back up as ViewModel calls or caller callbacks. The list and the top bar share one
 * HazeState. The list registers as the haze source and the bar applies the effect, so the bar
 * blurs whatever scrolls beneath it.
 */
package top.dalrato.app.ui.feed

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.delay
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.model.Banner
import top.dalrato.app.data.repository.CheckInRepository
import top.dalrato.app.data.repository.HomeWidgetRepository
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.common.LoadingFooter
import top.dalrato.app.ui.components.AnnouncementBar
import top.dalrato.app.ui.components.AnnouncementPopupDialog
import top.dalrato.app.ui.components.BannerPager
import top.dalrato.app.ui.components.FeedSkeleton
import top.dalrato.app.ui.components.ImageViewerDialog
import top.dalrato.app.ui.components.KyAlertDialog
import top.dalrato.app.ui.components.KyPullRefreshIndicator
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.CircleIconButton
import top.dalrato.app.ui.components.GradientText
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.brandSecondary
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.glass
import top.dalrato.app.ui.theme.hazeGlassBorder
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.rememberHazeGlassStyle

/**
 * 首页信息流：极光底 + 下拉刷新列表 + 玻璃顶栏（[FeedTopBar]）。
 *
 * 信息流结构：横幅 > 公告条 > 排序 tabs > 分类 chips > 帖子列表。
 */
@Composable
fun FeedScreen(
    repository: PostRepository,
    homeWidgetRepository: HomeWidgetRepository,
    checkInRepository: CheckInRepository,
    stickerRepository: StickerRepository,
    unreadCount: Int,
    isLoggedIn: Boolean,
    currentUserId: Int?,
    onPostClick: (Int) -> Unit,
    onAuthorClick: (Int) -> Unit,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    onCheckInClick: () -> Unit,
    onBannerClick: (Banner) -> Unit,
    onAnnouncementClick: () -> Unit,
    /** 公告弹窗被关闭时回调该公告的 id。 */
    onPopupAnnouncementShown: (Int) -> Unit,
    /** 判「这条弹窗是否已看过」。 */
    popupAlreadyShown: (Int) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // viewModel() reuses a model that already exists for this owner and key; the key follows the
    // current user, so logging in or out creates a model with the matching isLoggedIn.
    val viewModel: FeedViewModel = viewModel(
        key = "feed-$currentUserId",
        factory = FeedViewModel.factory(repository, homeWidgetRepository, checkInRepository, stickerRepository, isLoggedIn),
    )
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes made while the screen is in the background arrive when it comes back.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Used only for the long-press haptic that fires when a pull-to-refresh triggers.
    val haptic = LocalHapticFeedback.current

    // 首页再次显示时（如从签到页返回）刷新签到状态；首次显示由 VM 自己加载。
    var shownBefore by rememberSaveable { mutableStateOf(false) }
    // The Unit key makes this effect run each time FeedScreen enters composition. The first entry
    // only flips the saved flag, because the ViewModel loads its own data. Every later entry,
    // while the saved flag is restored, refreshes the check-in status instead.
    LaunchedEffect(Unit) { if (shownBefore) viewModel.refreshCheckInStatus() else shownBefore = true }

    // 列表滚动位置可保存恢复。
    val listState = rememberSaveable(saver = LazyListState.Saver) { LazyListState(0, 0) }

    // 全屏图片查看：带着帖子的图片列表 + 起始索引进 ImageViewerDialog。
    var viewerUrls by remember { mutableStateOf<List<String>>(emptyList()) }
    // Only meaningful while viewerUrls is non-empty; an empty list is what marks the viewer as
    // closed.
    var viewerIndex by remember { mutableStateOf(0) }

    // 公告详情弹窗：点公告条时打开。
    var showAnnouncementDetail by remember { mutableStateOf(false) }

    // 滚到倒数 3 项以内时加载更多。
    val shouldLoadMore by remember {
        // derivedStateOf turns the per-frame layout info into a boolean, so readers only react
        // when it flips. Counts include header, footer and error items, not just posts. Example:
        // total 20 and last visible index 17 gives 17 >= 17, which is true. With nothing visible
        // the index falls back to 0, which is true only when total is 3 or fewer.
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = listState.layoutInfo.totalItemsCount
            total > 0 && last >= total - 3
        }
    }
    // hasMore and isLoadingMore are keys so the effect runs again when a page lands while the
    // bottom is still in view. The isLoadingMore guard stops a second request while one is already
    // running; a failed page stops it too, until the error's retry.
    LaunchedEffect(shouldLoadMore, uiState.hasMore, uiState.isLoadingMore, uiState.errorMessage) {
        // All four conditions are needed. A page is requested only near the bottom, when more
        // pages exist, with none in flight and no error showing.
        if (shouldLoadMore && uiState.hasMore && !uiState.isLoadingMore && uiState.errorMessage == null) {
            viewModel.loadMore()
        }
    }

    // 切排序/分类后滚回顶部；列表为空时不滚动，非空时先等 380ms 再滚。
    var lastSortForScroll by rememberSaveable { mutableStateOf(uiState.sort) }
    // Both remembered values start equal to the current state, so the first run of the effect
    // below sees no change and does not scroll. Being saveable, they also stop a restored screen
    // from jumping to the top.
    var lastCategoryForScroll by rememberSaveable { mutableStateOf(uiState.category) }
    // Changing either key cancels a pending run and starts a new one. A second switch during the
    // 380ms wait therefore replaces the first scroll rather than stacking a second one.
    LaunchedEffect(uiState.sort, uiState.category) {
        val sort = uiState.sort
        val cat = uiState.category
        // Example: switching from latest to hot makes sort differ from lastSortForScroll, so both
        // saved values update. If posts is non-empty, the list waits 380ms and then jumps to item
        // 0.
        if (sort != lastSortForScroll || cat != lastCategoryForScroll) {
            lastSortForScroll = sort
            lastCategoryForScroll = cat
            if (uiState.posts.isNotEmpty()) {
                delay(380)
                listState.scrollToItem(0)
            }
        }
    }

    // 弹窗公告：未看过的延迟 500ms 弹出；关闭时回调已看并让 VM 移除当前这条。
    val currentPopup = uiState.popupAnnouncement
    // Plain remember, not saveable, so a recreated screen decides again whether to show the popup.
    var showPopup by remember { mutableStateOf(false) }
    // Keyed by id, so a new announcement restarts the 500ms wait and cancels a pending one. Popups
    // that popupAlreadyShown reports as seen never set the flag.
    LaunchedEffect(currentPopup?.id) {
        if (currentPopup != null && !popupAlreadyShown(currentPopup.id)) {
            delay(500)
            showPopup = true
        }
    }
    // Requiring currentPopup to be non-null hides the dialog as soon as the ViewModel clears the
    // announcement, even if showPopup is still true. On dismiss, the local flag is cleared first,
    // then the id is reported to the caller, then the ViewModel drops the popup.
    if (showPopup && currentPopup != null) {
        AnnouncementPopupDialog(
            title = currentPopup.title,
            content = currentPopup.content,
            onDismiss = {
                showPopup = false
                onPopupAnnouncementShown(currentPopup.id)
                viewModel.dismissPopupAnnouncement()
            },
            type = currentPopup.type,
        )
    }

    // 全屏图片查看。
    if (viewerUrls.isNotEmpty()) {
        // Stays open while viewerUrls has entries; dismissing it empties the list, which closes
        // it.
        ImageViewerDialog(
            urls = viewerUrls,
            initialIndex = viewerIndex,
            onDismiss = { viewerUrls = emptyList() },
        )
    }

    // 公告详情弹窗：标题为空时显示「公告」，内容为空时显示默认文案。
    if (showAnnouncementDetail) {
        // Re-read on every recomposition while the dialog is open. A null or blank title or
        // content falls back to the fixed texts below.
        val announcement = uiState.announcement
        KyAlertDialog(
            onDismissRequest = { showAnnouncementDetail = false },
            title = announcement?.title?.takeIf { it.isNotBlank() } ?: "公告",
            text = announcement?.content?.takeIf { it.isNotBlank() } ?: "这条公告没有详细内容。",
            confirmText = "知道了",
            onConfirm = { showAnnouncementDetail = false },
        )
    }

    // Children draw in order: background, then the list, then the top bar. The bar is aligned to
    // the top and overlaps the list instead of pushing it down.
    Box(modifier = modifier.fillMaxSize()) {
        AuroraBackground()

        // hazeSource 装在列表上，顶栏对其做模糊。
        val hazeState = remember { HazeState() }
        // The same spacing pads the list top and the refresh indicator, so both start below the
        // overlaying bar.
        val topSpacer = topBarSpace()
        // 下拉刷新：指示器放在顶栏下方。
        val pullState = rememberPullToRefreshState()
        // isRefreshing comes from the ViewModel, so the indicator stays until refresh() finishes
        // and updates the state.
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                viewModel.refresh()
            },
            modifier = Modifier.fillMaxSize(),
            state = pullState,
            indicator = {
                Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = topSpacer)) {
                    // Shares pullState with the box, so the indicator follows the pull distance.
                    KyPullRefreshIndicator(state = pullState, isRefreshing = uiState.isRefreshing)
                }
            },
        ) {
            // The skeleton and the full-screen error appear only when there are no posts. A
            // refresh or a failure with posts already loaded keeps the list visible.
            if (uiState.isInitialLoading && uiState.posts.isEmpty()) {
                FeedSkeleton(5)
            } else if (uiState.errorMessage != null && uiState.posts.isEmpty()) {
                // The elvis is there because a delegated property cannot be smart-cast, even right
                // after the null check.
                ErrorRetry(uiState.errorMessage ?: "", onRetry = viewModel::refresh)
            } else {
                // hazeSource marks the list as the content that the top bar's hazeEffect blurs.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 12.dp,
                        top = topSpacer,
                        end = 12.dp,
                        bottom = bottomBarSpace(),
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // 顶部区：横幅 > 公告条 > 排序 > 分类
                    if (uiState.banners.isNotEmpty()) {
                        // Header items use fixed string keys. Post keys are Int ids, so the two
                        // kinds can never compare equal.
                        item(key = "banners") { BannerPager(uiState.banners, onBannerClick) }
                    }
                    // The bar appears only when an announcement exists and announcementBarVisible
                    // is true. Dismissing it goes through the ViewModel, which controls that flag.
                    uiState.announcement?.takeIf { uiState.announcementBarVisible }?.let { announcement ->
                        item(key = "announcement") {
                            AnnouncementBar(
                                announcement.title,
                                true,
                                { showAnnouncementDetail = true }, // 打开当前公告的详情弹窗
                                viewModel::dismissAnnouncementBar,
                                type = announcement.type,
                            )
                        }
                    }
                    // 排序 tab 始终显示。
                    item(key = "sortTabs") {
                        // The current sort is passed in, and each tap calls switchSort; the tabs
                        // hold no selection state of their own.
                        SortTabs(uiState.sort, onSelect = viewModel::switchSort)
                    }
                    // 关注排序下隐藏分类。
                    if (uiState.sort != "following") {
                        // Only added when sort is not "following", so the category row disappears
                        // in the following view.
                        item(key = "categories") {
                            CategoryChips(PostRepository.CATEGORIES, uiState.category, onSelect = viewModel::switchCategory)
                        }
                    }

                    // An error with no posts is already handled by the full-screen ErrorRetry
                    // above. Example: with sort "following" and followingCount 0, the text asks
                    // the user to follow someone; with a followingCount above 0 it says followed
                    // users have not posted.
                    if (uiState.posts.isEmpty() && uiState.errorMessage == null) {
                        item(key = "empty") {
                            EmptyState(
                                when (uiState.sort) {
                                    "following" -> if (uiState.followingCount == 0)
                                        "你还没有关注任何人\n去感兴趣的同学主页点个关注吧"
                                    else "关注的人最近还没有发帖"
                                    else -> "还没有帖子，来发第一条吧"
                                },
                            )
                        }
                    }

                    // post.id is the item key, and Compose rejects duplicate keys. isOwner needs
                    // isLoggedIn, so a null authorId and a null currentUserId never count as a
                    // match. onAuthorClick fires only when authorId is non-null.
                    itemsIndexed(uiState.posts, key = { _, post -> post.id }) { _, post ->
                        FeedPostItem(
                            post = post,
                            stickers = uiState.stickers,
                            isLoggedIn = isLoggedIn,
                            isOwner = isLoggedIn && post.authorId == currentUserId,
                            onLike = viewModel::toggleLike,
                            onClick = { onPostClick(post.id) },
                            onAuthorClick = { post.authorId?.let(onAuthorClick) },
                            onImageClick = { urls, index ->
                                viewerUrls = urls
                                viewerIndex = index
                            },
                        )
                    }

                    // Always present after the posts; LoadingFooter gets both loading and has-more
                    // flags to pick what to show.
                    item(key = "footer") {
                        LoadingFooter(uiState.isLoadingMore, uiState.hasMore)
                    }
                    // Added when an error exists alongside loaded posts. While it is set, the
                    // paging effect makes no requests, and its retry calls refresh.
                    uiState.errorMessage?.let { message ->
                        item(key = "loadMoreError") {
                            ErrorRetry(message, onRetry = viewModel::refresh)
                        }
                    }
                }
            }
        }

        // 顶栏：校徽 + 标题 + 搜索 / 通知 / 签到按钮。
        FeedTopBar(
            unreadCount = unreadCount,
            checkInStreak = uiState.checkInStreak,
            checkedInToday = uiState.checkedInToday,
            onSearchClick = onSearchClick,
            onNotificationsClick = onNotificationsClick,
            onCheckInClick = onCheckInClick,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
        )
    }
}

/** 极光底：主/副色光晕叠底；暗色方案下透明度更高。 */
@Composable
private fun AuroraBackground() {
    // The two alpha values switch together on the scheme: 0.12 and 0.1 when dark, 0.07 and 0.05
    // when light.
    val dark = isDarkScheme()
    val primaryAlpha = if (dark) 0.12f else 0.07f
    val secondaryAlpha = if (dark) 0.1f else 0.05f
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize().aurora(
                brandPrimary,
                primaryAlpha,
                0.9f,
                0.12f,
                0f,
            ),
        )
        // Drawn after the primary layer, so the secondary glow sits on top of it.
        Box(
            Modifier.fillMaxSize().aurora(
                brandSecondary,
                secondaryAlpha,
                0.85f,
                0.9f,
                0.06f,
            ),
        )
    }
}

/**
 * Top bar over the feed. With a HazeState it blurs the list below it; without one it falls back to
 * the glass modifier. Notification and check-in buttons show numeric badges from the caller.
 */
@Composable
private fun FeedTopBar(
    unreadCount: Int,
    checkInStreak: Int,
    checkedInToday: Boolean,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    onCheckInClick: () -> Unit,
    modifier: Modifier = Modifier,
    hazeState: HazeState? = null,
) {
    // The status bar inset and the outer padding are applied before the fixed 56dp height, and the
    // clip comes before the blur or glass. This keeps the effect inside the bar shape. The last
    // padding only insets the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .height(56.dp)
            .clip(KyShapes.bar)
            .then(
                if (hazeState != null) Modifier.hazeEffect(hazeState, rememberHazeGlassStyle())
                else Modifier.glass(KyShapes.bar, highlight = false),
            )
            .hazeGlassBorder(KyShapes.bar)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 校徽 logo
        AsyncImage(
            model = resolveMediaUrl("/school-logo.png"),
            contentDescription = "校徽",
            modifier = Modifier.size(30.dp),
        )
        // Fixed gap between the logo and the gradient title.
        Spacer(Modifier.width(9.dp))
        GradientText(
            text = "开元表白墙",
            style = MaterialTheme.typography.titleLarge,
            gradient = BrandGradients.primaryH,
        )
        // The weighted spacer takes all the remaining width, pushing the three buttons to the end
        // of the bar.
        Spacer(Modifier.weight(1f))
        CircleIconButton(Icons.Filled.Search, "搜索", onSearchClick)
        // badgeCount passes unreadCount straight through.
        CircleIconButton(Icons.Filled.Notifications, "通知", onNotificationsClick, badgeCount = unreadCount)
        // 今日已签到换实心图标，角标为连续签到天数。
        CircleIconButton(
            if (checkedInToday) Icons.Filled.EventAvailable else Icons.Outlined.CalendarMonth,
            if (checkedInToday) "已连续签到 $checkInStreak 天" else "签到",
            onCheckInClick,
            badgeCount = checkInStreak,
        )
    }
}

/**
 * 排序 tab：最新 / 热门 / 关注，用 BoxWithConstraints + animateDpAsState 让选中背景块平滑滑动。
 */
@Composable
private fun SortTabs(
    current: String,
    onSelect: (String) -> Unit,
) {
    // The first value in each pair is the sort key sent to onSelect and compared with current; the
    // second is the visible label.
    val options = listOf(
        "latest" to "最新",
        "hot" to "热门",
        "following" to "关注",
    )
    // 找不到当前排序时落到第一个 tab。
    val selectedIdx = options.indexOfFirst { it.first == current }.coerceAtLeast(0)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .clip(KyShapes.chip)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(4.dp)
            .height(44.dp),
    ) {
        // maxWidth is measured inside the inner 4dp padding and split into three equal slots.
        // Example: 300dp gives 100dp slots, so selecting "hot" (index 1) animates the slider to an
        // x offset of 100dp. An unknown current value leaves it at 0.
        val slotW = maxWidth / options.size
        // 滑块偏移动画：spring（damping 0.75 / stiffness 500）。
        val slotOffset by animateDpAsState(
            targetValue = selectedIdx * slotW,
            animationSpec = spring(dampingRatio = 0.75f, stiffness = 500f),
            label = "sortSlider",
        )
        // 选中滑块（主渐变铺底）
        Box(
            modifier = Modifier
                .offset(x = slotOffset)
                .width(slotW)
                .fillMaxHeight()
                .clip(KyShapes.chip)
                .background(BrandGradients.primaryH),
        )
        // Drawn after the slider, so the labels sit on top of it. Each tab has weight 1f, so its
        // width equals slotW and lines up with the slider.
        Row(modifier = Modifier.fillMaxSize()) {
            options.forEach { (sort, label) ->
                val selected = current == sort
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .kyClickable(1f) { onSelect(sort) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the tab whose key equals current gets white, semibold text for contrast
                    // on the gradient slider.
                    Text(
                        label,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (selected) Color.White
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * A horizontal scrolling row of chips. Every chip gets the same selected value and callback, and
 * CategoryChip decides its own look from them.
 */
@Composable
private fun CategoryChips(
    categories: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // No key is given, so items are tracked by their position in the categories list.
        items(categories) { category ->
            CategoryChip(category, selected, onSelect)
        }
    }
}
