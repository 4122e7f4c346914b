/*
 * Registers the settings, account and about destinations on the navigation graph. Each composable
 * block wires one screen to the shared AppDependencies and to navigation lambdas. Two lambdas are
 * built once and reused by every route. back pops a single entry. toFeed clears the whole back
 * stack and opens the feed, and it is handed to logout and account deletion. Most screens get only
 * the repository they use. The contact and static-page routes also read login state, start
 * external intents or pull route arguments.
 */
package top.dalrato.app.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.ui.navigation.AppDependencies
import top.dalrato.app.ui.navigation.RestoreSessionTask
import top.dalrato.app.ui.navigation.Routes

/** 设置与关于页路由。 */
fun NavGraphBuilder.settingsRoutes(deps: AppDependencies, navController: NavHostController) {
    // Typed as () -> Unit so the Boolean that popBackStack returns is dropped, and one lambda fits
    // every onBack parameter.
    val back: () -> Unit = { navController.popBackStack() }
    // After logging out or deleting the account, the feed is the only page left.
    val toFeed: () -> Unit = { navController.navigate(Routes.FEED) { popUpTo(0) } }

    composable(Routes.SYSTEM_SETTINGS) {
        // onNavigate passes any route string straight through, so the settings screen can open
        // fixed routes and built ones such as static pages.
        SystemSettingsScreen(deps, onBack = back, onNavigate = { navController.navigate(it) }, onLoggedOut = toFeed)
    }
    composable(Routes.EDIT_PROFILE) {
        val scope = rememberCoroutineScope()
        // runCatching swallows a failed session refresh, so back() still runs after it. back() is
        // called only once the refresh has finished or failed, inside the scope remembered for
        // this entry.
        EditProfileScreen(
            userRepository = deps.userRepository,
            configRepository = deps.configRepository,
            imageUploader = deps.imageUploader,
            onBack = back,
            // 保存后刷新登录用户（我的页的昵称、头像），再返回。
            onSaved = { scope.launch { runCatching { RestoreSessionTask(deps).run() }; back() } },
            onManageMusic = { navController.navigate(Routes.MUSIC) },
        )
    }
    composable(Routes.NOTIFICATION_SETTINGS) { NotificationSettingsScreen(deps.userRepository, onBack = back) }
    composable(Routes.PRIVACY_SETTINGS) { PrivacySettingsScreen(deps.userRepository, onBack = back) }
    composable(Routes.ACCOUNT_SECURITY) {
        AccountSecurityScreen(deps.userRepository, onBack = back, onBindContact = { navController.navigate(Routes.BIND_CONTACT) })
    }
    composable(Routes.BIND_CONTACT) { BindContactScreen(deps, onBack = back) }
    composable(Routes.PERFORMANCE) { PerformanceScreen(deps.performanceSettings, deps.configRepository, onBack = back) }
    composable(Routes.EXPORT_DATA) { ExportDataScreen(deps.dataExporter, onBack = back) }
    composable(Routes.DELETE_ACCOUNT) { DeleteAccountScreen(deps, onBack = back, onDeleted = toFeed) }
    composable(Routes.CONTACT) {
        val context = LocalContext.current
        // Login state is collected here, so isLoggedIn is recomputed on every auth change while
        // this entry is shown.
        val auth by deps.authRepository.state.collectAsStateWithLifecycle()
        // onOpenExternal wraps startActivity in runCatching, so a URL that no installed app can
        // handle is dropped without any message.
        ContactScreen(
            configRepository = deps.configRepository,
            isLoggedIn = auth is AuthState.LoggedIn,
            onBack = back,
            onOpenExternal = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
            onRequireLogin = { navController.navigate(Routes.LOGIN) },
        )
    }
    composable(Routes.SPONSOR) { SponsorScreen(deps.configRepository, onBack = back) }
    // path is declared without a default, while title defaults to "". orEmpty turns a missing
    // bundle or value into "", so StaticPageScreen always gets non-null strings.
    composable(
        Routes.STATIC_PAGE,
        arguments = listOf(
            navArgument("path") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        StaticPageScreen(
            title = entry.arguments?.getString("title").orEmpty(),
            path = entry.arguments?.getString("path").orEmpty(),
            configRepository = deps.configRepository,
            onBack = back,
        )
    }
}
