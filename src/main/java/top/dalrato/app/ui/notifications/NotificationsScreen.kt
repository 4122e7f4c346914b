/*
 * Shows a paged list of notifications with a blurred top bar laid over it, backed by a
 * NotificationsViewModel built from the given repository. The screen reads the view model's
 * uiState and picks one of four views: a spinner, an error with retry, an empty message, or the
 * list. Scroll position feeds a derived flag that asks the view model for the next page near the
 * end of the list. Tapping a row marks it read and opens its post by slug or id, and the top bar
 * shows the unread count and a mark-all-read action.
 */
package top.dalrato.app.ui.notifications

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.util.formatRelativeTime
import top.dalrato.app.data.model.NotificationItem
import top.dalrato.app.data.repository.NotificationRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.common.LoadingFooter
import top.dalrato.app.ui.components.CircleIconButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandHeat
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.softShadow

@Composable
fun NotificationsScreen(
    repository: NotificationRepository,
    onBack: () -> Unit,
    onOpenPost: (Int) -> Unit,
    onOpenPostBySlug: (String) -> Unit,
) {
    // The factory is used only when this ViewModelStoreOwner has no NotificationsViewModel yet, so
    // the same instance and its loaded pages survive recomposition.
    val viewModel: NotificationsViewModel = viewModel(factory = NotificationsViewModel.factory(repository))
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // 滚动到距末尾 3 项以内时触发加载更多
    val shouldLoadMore by remember {
        derivedStateOf {
            // When nothing is laid out yet, visibleItemsInfo is empty and the index falls back to
            // 0.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = listState.layoutInfo.totalItemsCount
            // The count includes the footer item. With 20 items in total, index 17 gives 17 >= 17,
            // so it is true; an empty layout (total 0) is always false.
            total > 0 && lastVisible >= total - 3
        }
    }

    // The effect restarts whenever any key changes. When isLoadingMore turns false and the list
    // still ends within the threshold, loadMore runs again, so a short list keeps paging until it
    // passes the threshold or hasMore is false.
    LaunchedEffect(shouldLoadMore, uiState.hasMore, uiState.isLoadingMore) {
        if (shouldLoadMore && uiState.hasMore && !uiState.isLoadingMore) {
            viewModel.loadMore()
        }
    }

    // Scaffold content is registered as the blur source through hazeSource, and the same state is
    // given to KyTopBar so the bar can blur what scrolls under it.
    val headerHaze = remember { HazeState() }

    val headHeight = topBarSpace()
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .aurora(
                    color = brandPrimary,
                    alpha = if (isDarkScheme()) 0.12f else 0.07f,
                    centerX = 0.9f,
                    centerY = 0.2f,
                )
                .hazeSource(headerHaze),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0),
        ) { innerPadding ->
            if (uiState.isLoading && uiState.items.isEmpty()) {
                // The spinner shows only while nothing is loaded yet; a reload with items on
                // screen keeps the list visible.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    KyProgressRing()
                }
                // Returning from the content lambda ensures only one of the state views is drawn.
                return@Scaffold
            }
            // An error covers the screen only when there are no items; with items present, the
            // list stays and the error is not shown here.
            if (uiState.errorMessage != null && uiState.items.isEmpty()) {
                Box(modifier = Modifier.padding(innerPadding)) {
                    // The elvis is needed because uiState is a delegated property, so the null
                    // check above does not smart-cast it.
                    ErrorRetry(message = uiState.errorMessage ?: "", onRetry = viewModel::refresh)
                }
                return@Scaffold
            }
            if (uiState.isEmpty) {
                Box(modifier = Modifier.padding(innerPadding)) {
                    EmptyState(text = "还没有通知")
                }
                return@Scaffold
            }
            // Top padding equals the top bar's height, so the first row starts below the overlaid
            // bar but later rows can scroll beneath it.
            val listPadding = PaddingValues(
                start = 12.dp,
                top = headHeight,
                end = 12.dp,
                bottom = bottomBarSpace(),
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                state = listState,
                contentPadding = listPadding,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each row's state tied to its notification when pages are
                // appended.
                items(uiState.items, key = { it.id }) { item ->
                    NotificationRow(
                        item = item,
                        onClick = {
                            viewModel.markRead(item.id)
                            val postId = item.postId
                            val slug = item.postSlug
                            when {
                                // A slug is preferred over a numeric id. When both are null, the
                                // tap only marks the item read.
                                slug != null -> onOpenPostBySlug(slug)
                                postId != null -> onOpenPost(postId)
                                else -> {}
                            }
                        },
                    )
                }
                // The footer is always the last item, which is why the load-more threshold counts
                // it in totalItemsCount.
                item {
                    LoadingFooter(isLoading = uiState.isLoadingMore, hasMore = uiState.hasMore)
                }
            }
        }
        // It is drawn after the Scaffold inside the Box, so it sits on top of the list. With 3
        // unread, the title reads "通知（3）".
        KyTopBar(
            title = if (uiState.unreadCount > 0) "通知（${uiState.unreadCount}）" else "通知",
            onBack = onBack,
            actions = {
                CircleIconButton(
                    icon = Icons.Filled.DoneAll,
                    contentDescription = "全部已读",
                    onClick = {
                        if (uiState.unreadCount > 0) viewModel.markAllRead()
                    },
                    enabled = uiState.unreadCount > 0,
                )
            },
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = headerHaze,
        )
    }
}

/**
 * Draws one notification card. Read state changes both the dot and the title weight.
 */
@Composable
private fun NotificationRow(item: NotificationItem,  onClick: () -> Unit) {
    val shape = KyShapes.card
    val dark = isDarkScheme()
    // Dark schemes use a stronger black shadow (alpha 0.40); light schemes use a faint
    // brand-colored one (0.12).
    val shadow = if (dark) Color.Black else brandPrimary
    val alpha = if (dark) 0.40f else 0.12f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .softShadow(color = shadow, cornerRadius = 20.dp, alpha = alpha, spread = 12.dp, offsetY = 4.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .cardGlowBorder(shape = shape)
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 未读亮点：渐变小圆点
        Box(
            modifier = Modifier
                .width(10.dp)
                .padding(top = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 10dp dot column is kept even for read items, so titles line up across read and
            // unread rows.
            if (!item.isRead) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(
                                listOf(brandHeat, brandPrimary),
                            ),
                        ),
                )
            }
        }
        Spacer(Modifier.width(4.dp))
        // Weight 1f lets the text column take all width left after the dot column and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.SemiBold,
            )
            // Body text is skipped when it is null, empty or whitespace only; the elvis below
            // satisfies Text's non-null parameter.
            if (!item.content.isNullOrBlank()) {
                Text(
                    text = item.content ?: "",
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The timestamp always shows, even when there is no body text.
            Text(
                text = formatRelativeTime(item.createdAt),
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
