/*
 * Registers the signed-in user's own pages and other users' pages in the navigation graph. Each
 * destination gets its repositories from the shared dependency holder and its navigation callbacks
 * from the controller. Three lambdas built at the top turn a post id or user id into a navigate
 * call, or pop the back stack, and every destination below reuses them. Login state is read
 * through currentUser, which collects the auth flow inside each destination's own composition, so
 * a screen recomposes when the user signs in or out. Route arguments come from the back-stack
 * entry, with fallbacks when they are absent.
 */
package top.dalrato.app.ui.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.BASE_URL
import top.dalrato.app.data.model.User
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.ui.checkin.CheckInScreen
import top.dalrato.app.ui.graduation.GradClassScreen
import top.dalrato.app.ui.graduation.GradMineScreen
import top.dalrato.app.ui.graduation.GraduationScreen
import top.dalrato.app.ui.music.MusicScreen
import top.dalrato.app.ui.navigation.AppDependencies
import top.dalrato.app.ui.navigation.LogoutTask
import top.dalrato.app.ui.navigation.Routes
import top.dalrato.app.ui.profile.BlockedUsersScreen
import top.dalrato.app.ui.profile.ConnectionsScreen
import top.dalrato.app.ui.profile.FollowRequestsScreen
import top.dalrato.app.ui.profile.UserProfileScreen

/** 个人相关路由：「我的」页、用户主页、关注/粉丝、关注申请、黑名单、签到、时光相册、音乐。 */
fun NavGraphBuilder.profileRoutes(deps: AppDependencies, navController: NavHostController) {
    // Each call pushes a new entry by default, so opening the same post twice from different
    // screens stacks two detail entries.
    val openPost: (Int) -> Unit = { navController.navigate(Routes.postDetail(it)) }
    val openUser: (Int) -> Unit = { navController.navigate(Routes.userProfile(it)) }
    // popBackStack returns a Boolean that this lambda discards, so the lambda fits the
    // Unit-returning onBack parameters.
    val back: () -> Unit = { navController.popBackStack() }

    // The site config is collected here, so aiChatEnabled follows the config flow live while this
    // tab is shown.
    composable(Routes.PROFILE) {
        val user = currentUser(deps)
        val config by deps.configRepository.siteConfig.collectAsStateWithLifecycle()
        // The scope belongs to this destination's composition, so a logout launched from it is
        // cancelled if the destination leaves composition before the task finishes.
        val scope = rememberCoroutineScope()
        MineScreen(
            userRepository = deps.userRepository,
            postRepository = deps.postRepository,
            themeSettings = deps.themeSettings,
            currentUser = user,
            aiChatEnabled = config.aiChatEnabled,
            onLoginClick = { navController.navigate(Routes.LOGIN) },
            onPostClick = openPost,
            onNavigate = { navController.navigate(it) },
            onLogout = { scope.launch { LogoutTask(deps).run() } },
        )
    }

    // A missing userId falls back to 0 instead of failing, and currentUserId is null when nobody
    // is signed in.
    composable(
        Routes.USER_PROFILE,
        arguments = listOf(navArgument("userId") { type = NavType.IntType }),
    ) { entry ->
        UserProfileScreen(
            userId = entry.arguments?.getInt("userId") ?: 0,
            currentUserId = currentUser(deps)?.id,
            userRepository = deps.userRepository,
            stickerRepository = deps.stickerRepository,
            moderationRepository = deps.moderationRepository,
            onBack = back,
            onPostClick = openPost,
            onMessageClick = { id, nickname -> navController.navigate(Routes.chatNew(id, nickname)) },
            onLoginRequired = { navController.navigate(Routes.LOGIN) },
        )
    }

    composable(
        Routes.CONNECTIONS,
        arguments = listOf(navArgument("type") { type = NavType.StringType; defaultValue = "followers" }),
    ) { entry ->
        // The route names no user: the lists are always the signed-in user's own.
        val user = currentUser(deps) ?: return@composable
        // Because of the early return above, this destination renders nothing while logged out
        // rather than opening with no user id. The type argument has a default of followers and an
        // elvis fallback to the same value.
        ConnectionsScreen(
            initialType = entry.arguments?.getString("type") ?: "followers",
            userId = user.id,
            userRepository = deps.userRepository,
            onBack = back,
            onUserClick = openUser,
        )
    }

    composable(Routes.FOLLOW_REQUESTS) {
        FollowRequestsScreen(deps.userRepository, onBack = back, onUserClick = openUser)
    }

    composable(Routes.BLOCKED_USERS) {
        BlockedUsersScreen(deps.moderationRepository, onBack = back, onUserClick = openUser)
    }

    composable(Routes.CHECKIN) {
        // runCatching swallows any exception openUri throws, so a failed attempt to open the site
        // does nothing instead of crashing.
        val uriHandler = LocalUriHandler.current
        CheckInScreen(
            repository = deps.checkInRepository,
            onBack = back,
            onOpenWeb = { runCatching { uriHandler.openUri(BASE_URL) } },
        )
    }

    // Tapping a class puts both its id and its name into the route, so the class screen receives
    // the name as an argument.
    composable(Routes.GRADUATION) {
        GraduationScreen(
            repository = deps.graduationRepository,
            isLoggedIn = currentUser(deps) != null,
            onBack = back,
            onClassClick = { navController.navigate(Routes.gradClass(it.id, it.name)) },
            onMineClick = { navController.navigate(Routes.GRAD_MINE) },
        )
    }

    // The name argument defaults to an empty string and orEmpty covers a null bundle, so className
    // is never null; classId falls back to 0. Uploading is allowed only when a user is signed in.
    composable(
        Routes.GRAD_CLASS,
        arguments = listOf(
            navArgument("classId") { type = NavType.IntType },
            navArgument("name") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        GradClassScreen(
            classId = entry.arguments?.getInt("classId") ?: 0,
            className = entry.arguments?.getString("name").orEmpty(),
            repository = deps.graduationRepository,
            canUpload = currentUser(deps) != null,
            onBack = back,
        )
    }

    composable(Routes.GRAD_MINE) {
        GradMineScreen(deps.graduationRepository, onBack = back)
    }

    composable(Routes.MUSIC) {
        MusicScreen(deps.musicRepository, isLoggedIn = currentUser(deps) != null, onBack = back)
    }
}

/**
 * Collects the auth state with lifecycle awareness and returns the user only in the LoggedIn
 * state. Every other state, including the initial one, yields null. Each destination that calls
 * this sets up its own collection.
 */
@Composable
private fun currentUser(deps: AppDependencies): User? {
    val auth by deps.authRepository.state.collectAsStateWithLifecycle()
    return (auth as? AuthState.LoggedIn)?.user
}
