/*
 * Shows the posts under one tag as a paged list, with a blurred top bar laid over the list. State
 * comes from a TagPostsViewModel and is read through `uiState`. A derived flag watches the list's
 * scroll position. An effect turns that flag into `loadMore` calls while the state says more pages
 * exist and no load or error is pending. The `when` block chooses a full-page spinner, error,
 * empty state or the list, depending on whether any posts have arrived yet.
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
import top.dalrato.app.ui.theme.BrandPrimary
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 标签帖子列表页。
 *
 * 展示该标签下的所有帖子，支持分页加载。
 *
 * @param tag 标签关键字
 * @param postRepository 帖子仓库
 * @param stickerRepository 贴纸仓库
 * @param onBack 返回回调
 * @param onPostClick 点击帖子回调，携带 postId
 * @param onUserClick 点击用户回调，携带 userId
 */
@Composable
fun TagPostsScreen(
    tag: String,
    postRepository: PostRepository,
    stickerRepository: StickerRepository,
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
) {
    // The factory is only used the first time a ViewModel is created for this key. Later
    // recompositions get the stored instance, so the repositories passed then are ignored.
    val viewModel: TagPostsViewModel = viewModel(
        // 以 tag 作为 key，同一个标签复用同一个 ViewModel 实例
        key = "tag-$tag",
        factory = TagPostsViewModel.factory(tag = tag, postRepository = postRepository, stickerRepository = stickerRepository),
    )
    // Collection pauses while the lifecycle is below STARTED, so no state is read while the screen
    // is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // This state is shared by the load-more check and the LazyColumn. While another branch is
    // shown, the list is not composed, its item count reads 0, and no paging is triggered.
    val listState = rememberLazyListState()

    // 分页触发：当滚动到距离底部还剩 3 项时加载更多
    val shouldLoadMore by remember {
        derivedStateOf {
            // The count includes the footer and any error item. For example, 20 posts plus the
            // footer gives 21 items, so loading starts once index 18 is visible. When nothing is
            // visible, the last index falls back to 0.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val totalItems = listState.layoutInfo.totalItemsCount
            totalItems > 0 && lastVisible >= totalItems - 3
        }
    }
    // hasMore and isLoadingMore are keys as well, so when a page finishes while the user is still
    // near the bottom (shouldLoadMore stays true), the effect runs again and fetches the next
    // page. The guard stops a second request while one is still in flight; a failed page stops
    // it too, until the error's retry below the list.
    LaunchedEffect(shouldLoadMore, state.hasMore, state.isLoadingMore, state.errorMessage) {
        if (shouldLoadMore && state.hasMore && !state.isLoadingMore && state.errorMessage == null) {
            viewModel.loadMore()
        }
    }

    // The Scaffold registers as the blur source and KyTopBar reads the same HazeState, so the bar
    // can blur whatever scrolls beneath it.
    val hazeState = remember { HazeState() }
    val topBarHeight = topBarSpace()

    // The top bar sits in this Box rather than in the Scaffold's topBar slot. Because it is
    // declared after the Scaffold, it is drawn over the content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

    // With zero window insets and no bars in the Scaffold, innerPadding adds nothing. Space for
    // the system bars comes from topBarSpace and bottomBarSpace instead.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .aurora(
                BrandPrimary,
                if (isDarkScheme()) 0.12f else 0.07f,
                0.9f, 0.2f, 0f,
            )
            .hazeSource(state = hazeState),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        when {
            // The branch order matters. While a refresh runs with posts already loaded, the list
            // stays on screen instead of switching to the spinner.
            state.isLoading && state.posts.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) { KyProgressRing() }
            }
            // A full-page error appears only when nothing has loaded. With posts on screen, the
            // error shows as an item at the end of the list.
            state.errorMessage != null && state.posts.isEmpty() -> {
                Box(modifier = Modifier.padding(innerPadding), contentAlignment = Alignment.TopStart) {
                    ErrorRetry(
                        message = state.errorMessage ?: "",
                        onRetry = viewModel::retry,
                    )
                }
            }
            // This branch is reached only when nothing is loading, there is no error and the list
            // is empty.
            state.posts.isEmpty() -> {
                Box(modifier = Modifier.padding(innerPadding), contentAlignment = Alignment.TopStart) {
                    EmptyState(
                        text = "这个标签下还没有帖子",
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 12.dp, end = 12.dp, top = topBarHeight, bottom = bottomBarSpace(),
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by post id keeps each item's state when new pages are appended, so
                    // ids must be unique. The author click is null when the post is anonymous or
                    // has no authorId.
                    items(
                        state.posts,
                        key = { it.id },
                    ) { post ->
                        PostCard(
                            post = post,
                            onClick = { onPostClick(post.id) },
                            onAuthorClick = post.authorId?.takeUnless { post.isAnonymous }?.let { id ->
                                { onUserClick(id) }
                            },
                            onCommentClick = { onPostClick(post.id) },
                            isUserPost = false,
                            stickers = state.stickers,
                        )
                    }
                    item {
                        LoadingFooter(isLoading = state.isLoadingMore, hasMore = state.hasMore)
                    }
                    // This retry calls loadMore for the next page, while the full-page error calls
                    // retry.
                    state.errorMessage?.let { message ->
                        item(key = "loadMoreError") { ErrorRetry(message, onRetry = viewModel::loadMore) }
                    }
                }
            }
        }
    }

    // #tag 作为顶部导航栏标题
    KyTopBar(title = "#$tag", onBack = onBack, hazeState = hazeState, modifier = Modifier.align(Alignment.TopCenter))

    }
}
