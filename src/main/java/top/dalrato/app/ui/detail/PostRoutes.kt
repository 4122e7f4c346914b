/*
 * Registers the post-related destinations on the navigation graph, giving each screen the
 * repositories it needs from AppDependencies and callbacks that push or pop entries on the shared
 * NavHostController. Four shared lambdas are built once, when the graph is built, and are reused
 * by several destinations: open a post, open a user, open a tag, and go back. The deep-link
 * destination runs a coroutine that resolves a slug to a numeric id. It then replaces itself with
 * the detail route, or on failure shows the error text and a button back to the feed.
 */
package top.dalrato.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.discover.DiscoverScreen
import top.dalrato.app.ui.discover.SuccessWallScreen
import top.dalrato.app.ui.discover.TagPostsScreen
import top.dalrato.app.ui.discover.TrendScreen
import top.dalrato.app.ui.navigation.AppDependencies
import top.dalrato.app.ui.navigation.NavigationContent
import top.dalrato.app.ui.navigation.RandomPostNavigator
import top.dalrato.app.ui.navigation.Routes
import top.dalrato.app.ui.ranking.RankingScreen
import top.dalrato.app.ui.search.SearchScreen

/** 帖子相关路由：发现页、详情、链接打开、标签、成功墙、趋势、排行榜、搜索。 */
fun NavGraphBuilder.postRoutes(deps: AppDependencies, navController: NavHostController) {
    // These lambdas capture the same navController, so every screen that receives them navigates
    // on one back stack. A plain navigate pushes a new entry each time, so opening a post from
    // inside a post stacks a second detail page.
    val openPost: (Int) -> Unit = { navController.navigate(Routes.postDetail(it)) }
    val openUser: (Int) -> Unit = { navController.navigate(Routes.userProfile(it)) }
    val openTag: (String) -> Unit = { navController.navigate(Routes.tagPosts(it)) }
    // The Boolean returned by popBackStack is discarded so the lambda fits the () -> Unit callback
    // type.
    val back: () -> Unit = { navController.popBackStack() }

    composable(Routes.DISCOVER) {
        val context = LocalContext.current
        // The scope is tied to this destination's composition, so a random-post lookup started by
        // onRandomClick is cancelled if the Discover entry leaves composition.
        val scope = rememberCoroutineScope()
        // The navigator is keyed only on navController, so it is rebuilt when the controller
        // changes but keeps the context captured on first composition.
        val randomPost = remember(navController) { RandomPostNavigator(navController, context, deps) }
        DiscoverScreen(
            tagRepository = deps.tagRepository,
            homeWidgetRepository = deps.homeWidgetRepository,
            onSearchClick = { navController.navigate(Routes.SEARCH) },
            onRankingClick = { navController.navigate(Routes.RANKING) },
            onCheckInClick = { navController.navigate(Routes.CHECKIN) },
            onTagClick = openTag,
            onGraduationClick = { navController.navigate(Routes.GRADUATION) },
            onMusicClick = { navController.navigate(Routes.MUSIC) },
            onSuccessWallClick = { navController.navigate(Routes.SUCCESS_WALL) },
            onTrendClick = { navController.navigate(Routes.TRENDS) },
            onRandomClick = { scope.launch { randomPost.openRandomPost() } },
        )
    }

    // postId is declared as IntType; if the arguments bundle is null, the Elvis fallback passes 0
    // to PostDetailScreen.
    composable(
        Routes.POST_DETAIL,
        arguments = listOf(navArgument("postId") { type = NavType.IntType }),
    ) { entry ->
        val postId = entry.arguments?.getInt("postId") ?: 0
        // Each new AuthState emitted while the lifecycle is active recomposes this entry,
        // recomputing isLoggedIn and currentUserId. currentUserId is null for every state except
        // LoggedIn.
        val auth by deps.authRepository.state.collectAsStateWithLifecycle()
        // onBackHome pops everything above the existing feed entry, because popUpTo is not
        // inclusive, and launchSingleTop keeps a second feed from being pushed. Back from the feed
        // therefore does not return to this post.
        PostDetailScreen(
            postId = postId,
            postRepository = deps.postRepository,
            stickerRepository = deps.stickerRepository,
            configRepository = deps.configRepository,
            moderationRepository = deps.moderationRepository,
            userRepository = deps.userRepository,
            isLoggedIn = auth is AuthState.LoggedIn,
            currentUserId = (auth as? AuthState.LoggedIn)?.user?.id,
            onBack = back,
            onBackHome = { navController.navigate(Routes.FEED) { popUpTo(Routes.FEED); launchSingleTop = true } },
            onUserClick = openUser,
            onTagClick = openTag,
            onPostClick = openPost,
            onLoginRequired = { navController.navigate(Routes.LOGIN) },
        )
    }

    // The key arrives as a string; orEmpty turns a missing argument into an empty slug, which is
    // still handed to the resolver.
    composable(
        Routes.POST_DEEP_LINK,
        arguments = listOf(navArgument("postKey") { type = NavType.StringType }),
    ) { entry ->
        PostDeepLinkDestination(
            slug = entry.arguments?.getString("postKey").orEmpty(),
            deps = deps,
            navController = navController,
        )
    }

    // Like the deep link, a missing tag argument becomes an empty string rather than a crash.
    composable(
        Routes.TAG_POSTS,
        arguments = listOf(navArgument("tag") { type = NavType.StringType }),
    ) { entry ->
        TagPostsScreen(
            tag = entry.arguments?.getString("tag").orEmpty(),
            postRepository = deps.postRepository,
            stickerRepository = deps.stickerRepository,
            onBack = back,
            onPostClick = openPost,
            onUserClick = openUser,
        )
    }

    composable(Routes.SUCCESS_WALL) {
        SuccessWallScreen(
            postRepository = deps.postRepository,
            stickerRepository = deps.stickerRepository,
            onBack = back,
            onPostClick = openPost,
            onUserClick = openUser,
        )
    }

    composable(Routes.TRENDS) {
        TrendScreen(repository = deps.homeWidgetRepository, onBack = back, onTagClick = openTag)
    }

    composable(Routes.RANKING) {
        RankingScreen(repository = deps.rankingRepository, onBack = back, onUserClick = openUser)
    }

    composable(Routes.SEARCH) {
        SearchScreen(
            searchRepository = deps.searchRepository,
            stickerRepository = deps.stickerRepository,
            securePrefs = deps.securePrefs,
            onBack = back,
            onPostClick = openPost,
            onUserClick = openUser,
        )
    }
}

/**
 * 链接打开帖子：slug 经 PostSlugResolver 换成 id 后替换为详情页；失败时给出原因和返回首页。
 */
@Composable
private fun PostDeepLinkDestination(slug: String, deps: AppDependencies, navController: NavHostController) {
    // The error state is remembered per slug, so a new slug resets it to null and the progress
    // ring shows again while that slug resolves.
    var error by remember(slug) { mutableStateOf<String?>(null) }
    // The effect restarts when slug changes, cancelling any earlier resolve. Any exception from
    // resolve sets error, using a fixed fallback text when the exception has no message.
    LaunchedEffect(slug) {
        runCatching { deps.slugResolver.resolve(slug) }
            .onSuccess { id ->
                navController.navigate(Routes.postDetail(id)) {
                    // Removing the deep-link entry itself means back from the detail page skips
                    // this resolver screen: a stack of Feed → DeepLink becomes Feed → PostDetail.
                    popUpTo(Routes.POST_DEEP_LINK) { inclusive = true }
                }
            }
            .onFailure { error = it.message ?: "打开帖子失败" }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Copying the delegated state into a local val lets the null check smart-cast message to
        // String for Text.
        val message = error
        if (message == null) {
            KyProgressRing()
        } else {
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(16.dp))
            // Uses the same feed navigation as onBackHome: it clears entries above the feed and
            // does not push a duplicate feed.
            Button(
                onClick = { navController.navigate(Routes.FEED) { popUpTo(Routes.FEED); launchSingleTop = true } },
                content = NavigationContent.backHomeButtonContent,
            )
        }
    }
}
