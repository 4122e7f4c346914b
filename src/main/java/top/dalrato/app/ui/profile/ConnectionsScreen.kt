/*
 * Shows the current user's followers or following list, with pills to switch between them. The
 * file also holds the shared shell and row used by profile list pages. ConnectionsScreen keeps the
 * chosen type in saved state and gets a view model keyed by that type. It asks that view model for
 * the next page when the list scrolls near its end. ProfileListScaffold lays a blurred top bar
 * over the content and passes the bar's height down, and ProfileUserRow draws one user with
 * optional trailing actions.
 */
package top.dalrato.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.common.LoadingFooter
import top.dalrato.app.ui.components.FluentAvatar
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.isDarkScheme

/** 关注 / 粉丝列表（当前登录用户）；顶部胶囊切换两种列表。 */
@Composable
fun ConnectionsScreen(
    initialType: String,
    userId: Int,
    userRepository: UserRepository,
    onBack: () -> Unit,
    onUserClick: (Int) -> Unit,
) {
    // rememberSaveable keeps the selected pill across configuration changes. It starts from
    // initialType only the first time.
    var type by rememberSaveable { mutableStateOf(initialType) }
    // One ViewModel per list type, so switching back keeps the pages already loaded.
    val vm: ConnectionsViewModel = viewModel(
        key = "connections-$type",
        factory = ConnectionsViewModel.factory(type, userId, userRepository),
    )
    val state by vm.uiState.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // derivedStateOf notifies only when the boolean flips, not on every scroll frame. Example:
    // with 20 items including the footer, showing index 17 makes it true, since 17 >= 20 - 3. An
    // empty list is never near the end.
    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            listState.layoutInfo.totalItemsCount > 0 && last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // The effect is also keyed on isLoadingMore. If a page finishes while the user is still near
    // the end, the effect runs again and asks for the next page.
    LaunchedEffect(nearEnd, state.hasMore, state.isLoadingMore) {
        if (nearEnd && state.hasMore && !state.isLoadingMore) vm.loadMore()
    }

    // Any type other than "following" gets the followers title.
    ProfileListScaffold(title = if (type == "following") "我的关注" else "我的粉丝", onBack = onBack) { topSpace ->
        Column(Modifier.fillMaxSize().padding(top = topSpace)) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KyFilterPill(label = "粉丝", selected = type == "followers", onClick = { type = "followers" })
                KyFilterPill(label = "关注", selected = type == "following", onClick = { type = "following" })
            }
            when {
                // As on the blocked list, the spinner and the error take over only when no users
                // are loaded. Otherwise the list stays and the footer shows the paging state.
                state.isInitialLoading && state.users.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { KyProgressRing() }
                state.errorMessage != null && state.users.isEmpty() -> ErrorRetry(state.errorMessage ?: "", vm::retry)
                state.users.isEmpty() -> EmptyState(if (type == "following") "还没有关注任何人" else "还没有粉丝")
                else -> LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(12.dp, 0.dp, 12.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The subtitle joins grade and a non-blank bio with a dot. If both are missing
                    // it is empty, and ProfileUserRow leaves out the second line.
                    items(state.users, key = { it.id }) { user ->
                        ProfileUserRow(
                            avatar = user.avatar,
                            name = user.nickname ?: "用户${user.id}",
                            subtitle = listOfNotNull(user.grade, user.bio?.takeIf { it.isNotBlank() }).joinToString(" · "),
                            onClick = { onUserClick(user.id) },
                        )
                    }
                    // The footer is a list item, so it counts in the totalItemsCount that nearEnd
                    // reads.
                    item { LoadingFooter(isLoading = state.isLoadingMore, hasMore = state.hasMore) }
                }
            }
        }
    }
}

/** 设置类列表页的外壳：极光底 + 毛玻璃顶栏，[content] 收到顶栏高度。 */
@Composable
internal fun ProfileListScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHost: @Composable () -> Unit = {},
    content: @Composable (topSpace: androidx.compose.ui.unit.Dp) -> Unit,
) {
    // The same HazeState marks the Scaffold as the blur source and is given to the top bar, which
    // blurs whatever scrolls under it.
    val hazeState = remember { HazeState() }
    val topSpace = topBarSpace()
    Box(Modifier.fillMaxSize()) {
        // Zero window insets stop the Scaffold from padding for system bars. The top offset comes
        // only from the topSpace passed to content.
        Scaffold(
            modifier = Modifier.fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            snackbarHost = snackbarHost,
        ) { inner ->
            Box(Modifier.fillMaxSize().padding(inner)) { content(topSpace) }
        }
        // The bar is drawn after the Scaffold in the same Box, so it sits on top of the content
        // rather than pushing it down.
        KyTopBar(title, onBack, modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}

/** 用户行：头像 + 昵称 + 副标题，[actions] 放在行尾。 */
@Composable
internal fun ProfileUserRow(
    avatar: String?,
    name: String,
    subtitle: String,
    onClick: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    KyCard(modifier = Modifier.clickable(onClick = onClick), contentPadding = PaddingValues(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            FluentAvatar(avatarUrl = avatar, size = 42)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the remaining width. This keeps actions at the row
            // end and cuts long names with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            actions()
        }
    }
}
