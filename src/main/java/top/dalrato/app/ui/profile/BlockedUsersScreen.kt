/*
 * Shows the blocked-users list from BlockedUsersViewModel and lets each entry be unblocked. From
 * the view model's state, the screen picks a spinner, an error with retry, an empty note or the
 * list. It also turns each one-shot message into a snackbar. Unblock requests go to the view model
 * by blockedId, and a row's button is disabled while its blockedId equals busyBlockedId.
 */
package top.dalrato.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import top.dalrato.app.data.repository.ModerationRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KySnackbarHost
import top.dalrato.app.ui.settings.BlockedUsersViewModel

/** 黑名单：已拉黑的用户，可逐个取消拉黑。 */
@Composable
fun BlockedUsersScreen(moderationRepository: ModerationRepository, onBack: () -> Unit, onUserClick: (Int) -> Unit) {
    val vm: BlockedUsersViewModel = viewModel(factory = BlockedUsersViewModel.factory(moderationRepository))
    val state by vm.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on the message text and leaves composition once message turns null.
    // consumeMessage runs only after showSnackbar returns, so a message is cleared after it is
    // shown and is not shown again.
    state.message?.let { message ->
        LaunchedEffect(message) {
            snackbarHostState.showSnackbar(message)
            vm.consumeMessage()
        }
    }
    ProfileListScaffold("黑名单", onBack, snackbarHost = { KySnackbarHost(snackbarHostState) }) { topSpace ->
        when {
            // Order matters: the spinner and the error replace the page only while the list is
            // empty. A failed reload with items already on screen keeps the list.
            state.isLoading && state.items.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { KyProgressRing() }
            state.errorMessage != null && state.items.isEmpty() -> ErrorRetry(state.errorMessage ?: "", vm::retry)
            state.items.isEmpty() -> Box(Modifier.padding(top = topSpace)) { EmptyState("黑名单是空的") }
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp, topSpace, 12.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by the entry id, while clicks and unblock use blockedId. The name
                // falls back from nickname to username to a label built from blockedId.
                items(state.items, key = { it.id }) { item ->
                    ProfileUserRow(
                        avatar = item.user?.avatar,
                        name = item.user?.nickname ?: item.user?.username ?: "用户${item.blockedId}",
                        subtitle = item.user?.grade.orEmpty(),
                        onClick = { onUserClick(item.blockedId) },
                    ) {
                        KyGlassButton(
                            text = "取消拉黑",
                            onClick = { vm.unblock(item.blockedId) },
                            enabled = state.busyBlockedId != item.blockedId,
                        )
                    }
                }
            }
        }
    }
}
