/*
 * Builds the app shell: one NavHost starting at the root loading destination, with the bottom bar
 * and the mini player drawn over it. Several LaunchedEffect tasks are keyed on login state and on
 * the current route. Auth state, the two unread counts and the current route are collected here,
 * and any change recomposes the shell. Startup runs in a fixed order: restore the session, move to
 * the feed, then listen for unauthorized events. Pending deep links wait for the started flag. All
 * feature route groups register into this one graph, so every screen shares one back stack.
 */
package top.dalrato.app.ui.navigation

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import java.time.LocalDate
import kotlinx.coroutines.delay
import top.dalrato.app.core.net.AuthEvents
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.push.PushMessageRouter
import top.dalrato.app.ui.detail.postRoutes
import top.dalrato.app.ui.feed.FeedScreen
import top.dalrato.app.ui.login.accountRoutes
import top.dalrato.app.ui.messages.messageRoutes
import top.dalrato.app.ui.mine.profileRoutes
import top.dalrato.app.ui.music.MusicBootstrap
import top.dalrato.app.ui.music.MiniMusicPlayer
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.publish.publishRoutes
import top.dalrato.app.ui.settings.settingsRoutes

/** 在线心跳间隔。 */
private const val HEARTBEAT_INTERVAL_MS = 60_000L

/**
 * 应用外壳：NavHost（从 [Routes.ROOT] 启动页开始）+ 底栏 + 全局任务（登录态恢复、401 跳登录、
 * 深链、音乐、通知未读数、在线心跳）。宽屏时内容居中并限制宽度。
 */
@Composable
fun AppNavHost(
    deps: AppDependencies,
    isExpandedWidth: Boolean,
    pendingDeepLinkUri: Uri?,
    onDeepLinkHandled: () -> Unit,
) {
    // currentRoute is null until the first destination is attached to the back stack.
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val authState by deps.authRepository.state.collectAsStateWithLifecycle()
    // Every state other than LoggedIn, including Unknown while the session is being restored,
    // counts as logged out here.
    val currentUser = (authState as? AuthState.LoggedIn)?.user
    val isLoggedIn = currentUser != null
    val unreadCount by deps.notificationRepository.unreadCount.collectAsStateWithLifecycle()
    val messageUnreadCount by deps.messageRepository.unreadCount.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current

    // 启动：恢复登录态后进入首页（重建时只恢复、不再跳转）。之后才收集 401 事件，
    // 所以启动时 auth/me 的 401 只算未登录，不会跳到登录页。
    var started by rememberSaveable { mutableStateOf(false) }
    // runCatching lets a failed session restore fall through to the feed anyway. Code placed after
    // the collect call would run only once the unauthorized flow completes.
    LaunchedEffect(Unit) {
        runCatching { RestoreSessionTask(deps).run() }
        if (!started) {
            // Popping up to the root with inclusive removes the loading destination, so Back from
            // the feed cannot return to it.
            navController.navigate(Routes.FEED) { popUpTo(Routes.ROOT) { inclusive = true } }
            started = true
        }
        AuthEvents.unauthorized.collect(LoginRedirectCollector(deps, navController))
    }

    // 深链等启动完成后再打开，避免被启动页的出栈一并清掉。
    LaunchedEffect(pendingDeepLinkUri, started) {
        // Keyed on both the URI and the started flag, so a link that arrives during startup is
        // held until started becomes true and the effect runs again.
        val uri = pendingDeepLinkUri ?: return@LaunchedEffect
        if (!started) return@LaunchedEffect
        // Links that map to no route are still reported as handled, so they are dropped rather
        // than retried.
        deepLinkRoute(uri)?.let { navController.navigate(it) }
        onDeepLinkHandled()
    }

    // 音乐：登录态确定后按登录态各启动一次。
    if (authState != AuthState.Unknown) {
        // Being a plain composable call, it leaves composition whenever the auth state is Unknown
        // again.
        MusicBootstrap(deps.musicRepository, deps.configRepository, deps.securePrefs, isLoggedIn)
    }

    // 首页铃铛角标与消息 tab 角标：登录时每次回到首页刷新未读数，退出登录清零。
    LaunchedEffect(isLoggedIn, currentRoute == Routes.FEED) {
        if (!isLoggedIn) {
            deps.notificationRepository.clearUnreadCount()
        } else if (currentRoute == Routes.FEED) {
            // Each refresh is wrapped on its own, so a failing notification refresh does not skip
            // the message refresh.
            runCatching { deps.notificationRepository.refreshUnreadCount() }
            runCatching { deps.messageRepository.refreshUnreadCount() }
        }
    }

    // 登录期间定时上报在线心跳。
    LaunchedEffect(isLoggedIn) {
        // isLoggedIn is the value captured when the effect started. Logging out restarts the
        // effect with false, which cancels this loop during its delay. The first heartbeat is sent
        // at once and then one every 60 s, and failures are ignored.
        while (isLoggedIn) {
            runCatching { deps.userRepository.heartbeat() }
            delay(HEARTBEAT_INTERVAL_MS)
        }
    }

    // The bar shows only on the top-level routes; every other screen is drawn without it.
    val showBottomBar = currentRoute in Routes.TOP_LEVEL
    // The NavHost draws into this backdrop, which is then handed to the bottom bar for its glass
    // effect.
    val backdrop = rememberLayerBackdrop()
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // 宽屏：内容与底栏限宽居中。
        Box(
            modifier = if (isExpandedWidth) {
                // Example: in an expanded-width window the content is at most 720 dp wide and
                // centered; otherwise it fills the screen.
                Modifier.fillMaxHeight().widthIn(max = 720.dp).align(Alignment.Center)
            } else {
                Modifier.fillMaxSize()
            },
        ) {
            // pointerInput restarts its handler whenever showBottomBar or currentRoute changes.
            // The handler receives the top-level routes in order.
            NavHost(
                navController = navController,
                startDestination = Routes.ROOT,
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(backdrop)
                    .pointerInput(
                        showBottomBar,
                        currentRoute,
                        TabSwipeHandler(showBottomBar, currentRoute, Routes.TOP_LEVEL.toList(), navController),
                    ),
            ) {
                // The root destination shows the loading screen until the startup effect navigates
                // away from it.
                composable(Routes.ROOT, content = NavigationContent.loadingScreenDestination)
                // Blank or missing banner links are ignored, and errors from opening a link are
                // swallowed. Popup announcements are marked and checked with the current local
                // date passed alongside each id.
                composable(Routes.FEED) {
                    FeedScreen(
                        repository = deps.postRepository,
                        homeWidgetRepository = deps.homeWidgetRepository,
                        checkInRepository = deps.checkInRepository,
                        stickerRepository = deps.stickerRepository,
                        unreadCount = unreadCount,
                        isLoggedIn = isLoggedIn,
                        currentUserId = currentUser?.id,
                        onPostClick = { navController.navigate(Routes.postDetail(it)) },
                        onAuthorClick = { navController.navigate(Routes.userProfile(it)) },
                        onSearchClick = { navController.navigate(Routes.SEARCH) },
                        onNotificationsClick = { navController.navigate(if (isLoggedIn) Routes.NOTIFICATIONS else Routes.LOGIN) },
                        onCheckInClick = { navController.navigate(if (isLoggedIn) Routes.CHECKIN else Routes.LOGIN) },
                        onBannerClick = { banner ->
                            banner.link?.takeIf { it.isNotBlank() }?.let { runCatching { uriHandler.openUri(it) } }
                        },
                        onAnnouncementClick = {},
                        onPopupAnnouncementShown = { id ->
                            deps.securePrefs.markAnnouncementPopupShown(id, LocalDate.now().toString())
                        },
                        popupAlreadyShown = { id ->
                            deps.securePrefs.wasAnnouncementPopupShown(id, LocalDate.now().toString())
                        },
                    )
                }
                // Every group gets the same dependencies and controller, so its screens join this
                // graph and back stack.
                accountRoutes(deps, navController)
                postRoutes(deps, navController)
                publishRoutes(deps, navController)
                messageRoutes(deps, navController)
                profileRoutes(deps, navController)
                settingsRoutes(deps, navController)
            }

            // The bar is drawn after the NavHost inside the Box, so it sits on top of the content.
            if (showBottomBar) {
                KyBottomBar(
                    currentRoute = currentRoute,
                    backdrop = backdrop,
                    performanceSettings = deps.performanceSettings,
                    messageUnreadCount = if (isLoggedIn) messageUnreadCount else 0,
                    onTabClick = { navController.navigateToTab(it) },
                    onPublishClick = { navController.navigate(if (isLoggedIn) Routes.PUBLISH else Routes.LOGIN) },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            // 无底栏的页面底部是页面自己的输入栏等控件：播放器改在左侧中部，不遮挡它们。
            MiniMusicPlayer(
                modifier = Modifier.align(if (showBottomBar) Alignment.BottomStart else Alignment.CenterStart)
                    .padding(bottom = if (showBottomBar) bottomBarSpace() else 0.dp),
            )
        }
    }
}

/**
 * PushMessageRouter 的链接 → 路由：dalrato://post/{slug} 进帖子深链页，dalrato://notifications 进通知；
 * 其他链接不处理。
 */
internal fun deepLinkRoute(uri: Uri): String? = when (uri.host) {
    // Only the host is checked, not the scheme. Example: a post-host URI whose first path segment
    // is abc maps to the post deep-link route for abc; with no path segment, the result is null.
    PushMessageRouter.HOST_POST -> uri.pathSegments.firstOrNull()?.let { Routes.postDeepLink(it) }
    PushMessageRouter.HOST_NOTIFICATIONS -> Routes.NOTIFICATIONS
    else -> null
}
