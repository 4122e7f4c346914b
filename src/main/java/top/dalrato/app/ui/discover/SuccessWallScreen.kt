/*
 * Shows the success wall, a paged list of posts. A view model built from the two repositories
 * supplies a UI state. That state picks one of four Scaffold bodies: a spinner, a full-screen
 * error, empty text, or the post list. A flag derived from the scroll position drives a
 * LaunchedEffect that asks the view model for the next page. The top bar overlays the Scaffold
 * inside a Box, and the list's top padding reserves its height; taps are forwarded to the caller's
 * callbacks by id.
 */
package top.dalrato.app.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.common.LoadingFooter
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 成功墙：分页展示帖子列表，滚动接近底部时自动加载更多。
 */
@Composable
fun SuccessWallScreen(
    postRepository: PostRepository,
    stickerRepository: StickerRepository,
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
) {
    // viewModel() returns the instance already stored for the current owner, so the factory runs
    // only on first creation and later repository arguments are ignored.
    val viewModel: SuccessWallViewModel = viewModel(
        factory = SuccessWallViewModel.factory(postRepository, stickerRepository),
    )
    // Lifecycle-aware collection stops reading state while the screen is below STARTED, so no page
    // requests fire from the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val shouldLoadMore by remember {
        derivedStateOf {
            // With nothing visible the index falls back to 0. The total includes the footer and
            // any error item, so 18 posts plus the footer give 19 items, and loading starts once
            // index 16 is visible.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = listState.layoutInfo.totalItemsCount
            // The total > 0 guard keeps the flag false while a non-list body is shown and the list
            // state has no items.
            total > 0 && last >= total - 3
        }
    }
    // hasMore and isLoadingMore are keys so that a finished page relaunches the effect while
    // shouldLoadMore stays true. This keeps loading until the list extends past the threshold or
    // runs out. A failed page stops it: the error is shown below the list, and its retry asks again.
    LaunchedEffect(shouldLoadMore, uiState.hasMore, uiState.isLoadingMore, uiState.errorMessage) {
        // The same four conditions are rechecked here, because the effect also relaunches when
        // only one of its keys changes.
        if (shouldLoadMore && uiState.hasMore && !uiState.isLoadingMore && uiState.errorMessage == null) viewModel.loadMore()
    }

    // Scaffold 铺满并叠加 aurora 作为 hazeSource，顶部悬浮的 KyTopBar 从中取样模糊
    val hazeState = remember { HazeState() }
    // Read once outside the Scaffold lambda and used as the list's top content padding, so the
    // first card starts below the overlaid bar.
    val topSpace = topBarSpace()
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .aurora(
                    brandPrimary,
                    if (isDarkScheme()) 0.12f else 0.07f,
                    0.9f,
                    0.2f,
                    0f,
                )
                .hazeSource(state = hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            when {
                // Branch order matters: the spinner and the full-screen error appear only while no
                // posts are loaded. A refresh or a failed page with posts present falls through to
                // the list.
                uiState.isLoading && uiState.posts.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        contentAlignment = Alignment.Center,
                    ) { KyProgressRing() }
                }

                uiState.errorMessage != null && uiState.posts.isEmpty() -> {
                    Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                        // remember(viewModel) keeps one retry lambda instance across
                        // recompositions.
                        ErrorRetry(message = uiState.errorMessage.orEmpty(), onRetry = remember(viewModel) { viewModel::retry })
                    }
                }

                uiState.posts.isEmpty() -> {
                    Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                        EmptyState(text = "还没有成功故事")
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = 12.dp, top = topSpace, end = 12.dp, bottom = bottomBarSpace(),
                        ),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keys keep item state and scroll position stable as pages append, so post
                        // ids must be unique across pages. The author handler is null when the
                        // post is anonymous or has no authorId.
                        items(uiState.posts, key = { it.id }) { post ->
                            PostCard(
                                post = post,
                                onClick = { onPostClick(post.id) },
                                onAuthorClick = post.authorId?.takeUnless { post.isAnonymous }?.let { id -> { onUserClick(id) } },
                                onCommentClick = { onPostClick(post.id) },
                                isUserPost = false,
                                stickers = uiState.stickers,
                            )
                        }
                        // The footer is always present and counts toward totalItemsCount in the
                        // load threshold.
                        item { LoadingFooter(uiState.isLoadingMore, uiState.hasMore) }
                        // The error item shows only while errorMessage is set; its retry calls
                        // loadMore, the same call the scroll effect makes.
                        uiState.errorMessage?.let { message ->
                            item(key = "loadMoreError") { ErrorRetry(message, onRetry = viewModel::loadMore) }
                        }
                    }
                }
            }
        }
        // Declared after the Scaffold so it draws on top, and its hazeState ties it to the
        // Scaffold's hazeSource.
        KyTopBar(title = "成功墙", onBack = onBack, modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}
