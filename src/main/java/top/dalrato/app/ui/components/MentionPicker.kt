/*
 * Shows a bottom sheet where the user searches other users by nickname and picks one to mention.
 * Typing updates searchInput. After a 300 ms pause that drives a repository search, and its
 * results replace users. The sheet then shows a spinner, an empty-state message or a list,
 * depending on isLoading, users and searchInput. Tapping a row passes that user to onPick. Closing
 * the sheet is left to onDismiss and the caller.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import top.dalrato.app.data.model.SearchUser
import top.dalrato.app.data.repository.UserRepository

/**
 * @ 提及用户选择器，通过 [UserRepository.searchUsers] 搜索用户
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MentionPicker(
    userRepository: UserRepository,
    query: String = "",
    onPick: (SearchUser) -> Unit,
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open at full height instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // remember uses query only as the first value, so later changes to query need the effect below
    // to reach the field.
    var searchInput by remember { mutableStateOf(query) }
    var users by remember { mutableStateOf<List<SearchUser>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }

    // Restarts whenever the caller passes a different query and copies it into the field, which in
    // turn restarts the search effect.
    LaunchedEffect(query) {
        if (query != searchInput) searchInput = query
    }

    // Debounced search on input change
    LaunchedEffect(searchInput) {
        // Each change to searchInput cancels this effect, even during the delay, so only input
        // left unchanged for 300 ms is searched. Typing "abc" quickly sends one search, for "abc".
        // It also runs on first composition, so an empty query still searches with blank input.
        delay(300)
        // Set only after the delay, so the spinner does not appear while the user is still typing.
        isLoading = true
        // Only page 1 with 20 results is requested. Any failure becomes an empty list and shows
        // the "not found" message; a cancellation by newer input is passed on and changes nothing.
        // Trimming makes whitespace-only input search the same as blank input.
        users = runCatching { userRepository.searchUsers(searchInput.trim(), 1, 20) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        // Not reached when newer input cancels the search; the restarted effect sets it again when
        // it finishes.
        isLoading = false
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
        ) {
            Text("提到用户", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.size(8.dp))
            // Every keystroke writes searchInput directly, which is what restarts the debounced
            // effect above.
            KyTextField(
                value = searchInput,
                onValueChange = { searchInput = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索昵称") },
                singleLine = true
            )
            Spacer(modifier = Modifier.size(8.dp))

            // The spinner shows only while nothing is listed. During a new search the previous
            // results stay on screen instead of flashing to a spinner.
            when {
                isLoading && users.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        KyProgressRing(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    }
                }
                users.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Blank input means the search was made without a keyword, so the message
                        // invites typing instead of reporting no match.
                        Text(
                            if (searchInput.isBlank()) "暂无推荐用户，输入昵称搜索试试"
                            else "没有找到相关用户，换个关键词试试",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                else -> {
                    // Caps the list at 320 dp so long results scroll inside the sheet.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Rows are keyed by id, so ids must be unique within one result list,
                        // since LazyColumn rejects duplicate keys.
                        items(users, key = { it.id }) { user ->
                            ListItem(
                                headlineContent = { Text(user.nickname ?: "") },
                                supportingContent = {
                                    Text(
                                        "UID：${user.id}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                },
                                leadingContent = {
                                    FluentAvatar(avatarUrl = user.avatar, size = 44)
                                },
                                modifier = Modifier.clickable { onPick(user) }
                            )
                        }
                    }
                }
            }
        }
    }
}
