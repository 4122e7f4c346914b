/*
 * Registers the message-related destinations on a NavGraphBuilder, pulling repositories and APIs
 * from AppDependencies. Each destination turns its route arguments into screen parameters and
 * wires the screen's callbacks to navController, either navigating forward or popping the back
 * stack. The two chat routes share ChatScreen: one opens an existing conversation by id, and the
 * other starts from a user id with conversation id 0. Auth state is collected inside each
 * destination that needs it, either to gate the list or to supply the current user's id.
 */
package top.dalrato.app.ui.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.ui.ai.AiTreeHoleScreen
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.components.KyTextButton
import top.dalrato.app.ui.navigation.AppDependencies
import top.dalrato.app.ui.navigation.Routes
import top.dalrato.app.ui.notifications.NotificationsScreen

/** 私信 tab、私聊、通知与 AI 树洞的路由。 */
fun NavGraphBuilder.messageRoutes(deps: AppDependencies, navController: NavHostController) {
    // Collected with lifecycle awareness, so this destination recomposes when the auth state
    // changes while it is visible.
    composable(Routes.MESSAGES) {
        val authState by deps.authRepository.state.collectAsStateWithLifecycle()
        // Only LoggedOut shows the login prompt; any other state goes to the conversation list.
        if (authState is AuthState.LoggedOut) {
            // 未登录时会话列表无从加载，给出登录入口。
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                EmptyState(text = "登录后查看私信")
                KyTextButton(onClick = { navController.navigate(Routes.LOGIN) }) { Text("去登录") }
            }
        } else {
            MessagesScreen(
                repository = deps.messageRepository,
                onConversationClick = { navController.navigate(Routes.chat(it.id)) },
            )
        }
    }
    // conversationId is parsed as an Int argument; if the arguments bundle is missing, 0 is passed
    // on.
    composable(
        Routes.CHAT,
        arguments = listOf(navArgument("conversationId") { type = NavType.IntType }),
    ) { entry ->
        val authState by deps.authRepository.state.collectAsStateWithLifecycle()
        // Only the conversation id identifies the chat here, so the other user's id is 0 and the
        // nickname is null; currentUserId stays null unless the state is LoggedIn.
        ChatScreen(
            conversationId = entry.arguments?.getInt("conversationId") ?: 0,
            otherUserId = 0,
            otherNickname = null,
            currentUserId = (authState as? AuthState.LoggedIn)?.user?.id,
            repository = deps.messageRepository,
            onBack = { navController.popBackStack() },
            onUserClick = { navController.navigate(Routes.userProfile(it)) },
        )
    }
    // nickname defaults to an empty string so the route resolves without it; blank values,
    // including that default, reach ChatScreen as null through takeUnless.
    composable(
        Routes.CHAT_NEW,
        arguments = listOf(
            navArgument("userId") { type = NavType.IntType },
            navArgument("nickname") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val authState by deps.authRepository.state.collectAsStateWithLifecycle()
        // 尚无会话：conversationId 为 0，首条消息发给 userId 并创建会话。
        ChatScreen(
            conversationId = 0,
            otherUserId = entry.arguments?.getInt("userId") ?: 0,
            otherNickname = entry.arguments?.getString("nickname")?.takeUnless { it.isBlank() },
            currentUserId = (authState as? AuthState.LoggedIn)?.user?.id,
            repository = deps.messageRepository,
            onBack = { navController.popBackStack() },
            onUserClick = { navController.navigate(Routes.userProfile(it)) },
        )
    }
    // Posts open by numeric id through postDetail, or by slug through the deep-link route.
    composable(Routes.NOTIFICATIONS) {
        NotificationsScreen(
            repository = deps.notificationRepository,
            onBack = { navController.popBackStack() },
            onOpenPost = { navController.navigate(Routes.postDetail(it)) },
            onOpenPostBySlug = { navController.navigate(Routes.postDeepLink(it)) },
        )
    }
    // Needs only the AI API and a back action, with no auth gating at this level.
    composable(Routes.AI_TREE_HOLE) {
        AiTreeHoleScreen(aiApi = deps.aiApi, onBack = { navController.popBackStack() })
    }
}
