/*
 * Shows one class album. It builds a view model scoped to the class, collects its UI state and
 * draws a scaffold whose body shows a loading ring, an error with retry, an empty notice or a
 * three-column thumbnail grid. When the grid scrolls near its end it calls loadMore, guarded by
 * hasMore and isLoadingMore. The upload button opens the system picker and passes at most nine
 * URIs to upload. Tapping a thumbnail opens a full-size viewer, and one-shot messages go to a
 * snackbar and are then consumed.
 */
package top.dalrato.app.ui.graduation

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.repository.GraduationRepository
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.common.LoadingFooter
import top.dalrato.app.ui.components.ImageViewerDialog
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.softShadow

/** 网格底部留出的空间。 */
private val GRID_BOTTOM_SPACE = 96.dp
/**
 * 单个班级相册：3 列网格展示已审核通过的照片，滚到底自动加载更多，
 * 并用 [top.dalrato.app.ui.components.ImageViewerDialog] 查看大图。
 * [canUpload] 为 true 时显示「上传照片」按钮，一次最多上传 9 张。
 */
@Composable
fun GradClassScreen(
    classId: Int,
    className: String,
    repository: GraduationRepository,
    canUpload: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // The image reader gets the application context rather than the composable's context.
    val factory = GradClassViewModel.factory(classId, repository, ImageBytesReader(applicationContext))
    // The key includes classId so each class gets its own view model in the store. Without it,
    // viewModel() would reuse the first instance of this type, and opening a second class would
    // show the first class's photos.
    val viewModel: GradClassViewModel = viewModel(key = "grad-class-$classId", factory = factory)
    // Collection stops while the lifecycle is below STARTED and resumes with the latest state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val gridState = rememberLazyGridState()
    // 自实现图片查看器的展示状态：urls 非空即打开。
    var viewerUrls by remember { mutableStateOf<List<String>>(emptyList()) }
    // This is only read while viewerUrls is non-empty, so a stale value from an earlier opening is
    // harmless.
    var viewerIndex by remember { mutableIntStateOf(0) }

    // GetMultipleContents returns an empty list when the picker is cancelled, which the guard
    // skips. take(9) keeps the first nine picks, so picking 12 images uploads only 9.
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isNotEmpty()) viewModel.upload(uris.take(9))
    }

    // The effect is keyed on the text, and showSnackbar suspends until the snackbar is dismissed.
    // Only then does consumeMessage clear the message, so the same text is not shown again on
    // recomposition.
    state.message?.let { message ->
        LaunchedEffect(message) {
            snackbarHostState.showSnackbar(message)
            viewModel.consumeMessage()
        }
    }
    // The dialog is composed only while the list is non-empty, and onDismiss closes it by clearing
    // the list.
    if (viewerUrls.isNotEmpty()) {
        ImageViewerDialog(
            urls = viewerUrls,
            initialIndex = viewerIndex,
            onDismiss = { viewerUrls = emptyList() },
        )
    }

    // derivedStateOf makes readers recompose only when this boolean flips, not on every scroll
    // frame.
    val shouldLoadMore by remember {
        derivedStateOf {
            // Both values count the footer item too. For example, with 39 photos plus the footer
            // the total is 40, so this turns true once the last visible index reaches 34. With
            // nothing visible, lastVisible falls back to 0 and total is 0, so it stays false.
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = gridState.layoutInfo.totalItemsCount
            total > 0 && lastVisible >= total - 6
        }
    }
    // The effect reruns whenever any key changes. If a page finishes loading while the user is
    // still near the end, the change in isLoadingMore starts the next page. The guard prevents a
    // second request while one is in flight.
    LaunchedEffect(shouldLoadMore, state.hasMore, state.isLoadingMore) {
        if (shouldLoadMore && state.hasMore && !state.isLoadingMore) viewModel.loadMore()
    }

    // 毛玻璃顶栏：scaffold 内容作为底层 haze 源，KyTopBar 采样后渲染自定义玻璃
    val hazeState = remember { HazeState() }
    // This is read here, outside the grid's lambda, and becomes the grid's top padding so the
    // first row starts below the overlaid bar.
    val topSpace = topBarSpace()
    // The Box stacks the top bar over the scaffold. The scaffold is declared first, so it is drawn
    // underneath.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // With zero content insets, the scaffold's padding adds no system-bar space, so the only top
    // offset is topSpace.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f)
            .hazeSource(hazeState), // 极光背景，同时作为顶栏毛玻璃的采样源
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (canUpload) {
                val gradient = BrandGradients.primaryH
                // clip comes before background and clickable, so both the gradient and the touch
                // feedback follow the chip shape.
                Box(
                    modifier = Modifier
                        .height(48.dp)
                        .softShadow(brandPrimary, 24.dp, 0.38f, 10.dp, 4.dp)
                        .clip(KyShapes.chip)
                        .background(gradient)
                        .clickable { pickImages.launch("image/*") }
                        .padding(horizontal = 18.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // While an upload runs, a spinner replaces the plus icon and the label
                        // changes, but the button keeps the same size.
                        if (state.isUploading) {
                            KyProgressRing(Modifier.size(18.dp), Color.White, 2.dp)
                        } else {
                            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = if (state.isUploading) "上传中…" else "上传照片",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        },
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        when {
            // The order of these branches matters. The loading and error screens take over only
            // while there are no assets, so once photos are shown, a later load or error keeps the
            // grid visible.
            state.isLoading && state.assets.isEmpty() -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { KyProgressRing() }

            state.errorMessage != null && state.assets.isEmpty() -> Box(Modifier.padding(padding)) {
                ErrorRetry(
                    message = state.errorMessage ?: "",
                    onRetry = { viewModel.retry() },
                )
            }

            // This is reached only when the list is empty and no error is set and nothing is
            // loading.
            state.assets.isEmpty() -> Box(Modifier.padding(padding)) {
                EmptyState(text = "这个班级还没有通过审核的照片")
            }

            else -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    state = gridState,
                    // 内容从顶栏以下开始，毛玻璃顶栏才不会压住首屏
                    contentPadding = PaddingValues(start = 4.dp, top = topSpace, end = 4.dp, bottom = GRID_BOTTOM_SPACE),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keying by id keeps each cell's identity and scroll position stable when new
                    // pages are appended. A thumbnail falls back to the full file path when it has
                    // no thumbnailPath.
                    items(state.assets, key = { it.id }) { asset ->
                        AsyncImage(
                            model = resolveMediaUrl(asset.thumbnailPath ?: asset.filePath),
                            contentDescription = asset.title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clip(MaterialTheme.shapes.small)
                                .clickable {
                                    // Opens the viewer on a snapshot of the current list, using
                                    // full-size filePath instead of the grid thumbnails. Pages
                                    // loaded later do not appear in the open viewer.
                                    viewerUrls = state.assets.map { resolveMediaUrl(it.filePath).orEmpty() }
                                    // indexOf searches the same list the URLs were just mapped
                                    // from, so the index points at the tapped photo's URL.
                                    viewerIndex = state.assets.indexOf(asset)
                                },
                        )
                    }
                    // The footer spans all three columns. It is also the last item in
                    // totalItemsCount, which the load-more threshold measures against.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        LoadingFooter(isLoading = state.isLoadingMore, hasMore = state.hasMore)
                    }
                }
            }
        }
    }
    // 自定义毛玻璃顶栏，覆盖在 Scaffold 之上
    KyTopBar(
        title = className.ifBlank { "班级相册" },
        onBack = onBack,
        modifier = Modifier.align(Alignment.TopCenter),
        hazeState = hazeState,
    )
    }
}
