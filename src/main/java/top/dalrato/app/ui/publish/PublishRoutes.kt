package top.dalrato.app.ui.publish

import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.ui.navigation.AppDependencies
import top.dalrato.app.ui.navigation.Routes

fun NavGraphBuilder.publishRoutes(deps: AppDependencies, navController: NavHostController) {
    composable(Routes.PUBLISH) {
        val authState by deps.authRepository.state.collectAsStateWithLifecycle()
        PublishScreen(
            publishRepository = deps.publishRepository,
            configRepository = deps.configRepository,
            stickerRepository = deps.stickerRepository,
            imageUploader = deps.imageUploader,
            audioUploader = deps.audioUploader,
            videoUploader = deps.videoUploader,
            aiApi = deps.aiApi,
            isLoggedIn = authState is AuthState.LoggedIn,
            // 审核通过后通知信息流刷新。
            onPublished = deps.postRepository::notifyPostPublished,
            onBack = { navController.popBackStack() },
            onEditProfile = { navController.navigate(Routes.EDIT_PROFILE) },
        )
    }
}
