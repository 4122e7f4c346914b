package top.dalrato.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KySnackbarHost
import top.dalrato.app.ui.settings.FollowRequestsViewModel

/** 关注申请：私密账号收到的申请，逐条通过或拒绝。 */
@Composable
fun FollowRequestsScreen(userRepository: UserRepository, onBack: () -> Unit, onUserClick: (Int) -> Unit) {
    val vm: FollowRequestsViewModel = viewModel(factory = FollowRequestsViewModel.factory(userRepository))
    val state by vm.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    state.message?.let { message ->
        LaunchedEffect(message) {
            snackbarHostState.showSnackbar(message)
            vm.consumeMessage()
        }
    }
    ProfileListScaffold("关注申请", onBack, snackbarHost = { KySnackbarHost(snackbarHostState) }) { topSpace ->
        when {
            state.isLoading && state.items.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { KyProgressRing() }
            state.errorMessage != null && state.items.isEmpty() -> ErrorRetry(state.errorMessage ?: "", vm::retry)
            state.items.isEmpty() -> Box(Modifier.padding(top = topSpace)) { EmptyState("暂时没有新的关注申请") }
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp, topSpace, 12.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(state.items, key = { it.id }) { item ->
                    val busy = state.busyRequestId == item.id
                    ProfileUserRow(
                        avatar = item.followerAvatar,
                        name = item.followerNickname ?: "用户${item.followerId}",
                        subtitle = "请求关注你",
                        onClick = { onUserClick(item.followerId) },
                    ) {
                        KyGlassButton(text = "拒绝", onClick = { vm.reject(item.id) }, enabled = !busy)
                        Spacer(Modifier.width(8.dp))
                        KyGradientButton(
                            text = "通过",
                            onClick = { vm.accept(item.id) },
                            isLoading = busy,
                            height = 40.dp,
                            fullWidth = false,
                        )
                    }
                }
            }
        }
    }
}
