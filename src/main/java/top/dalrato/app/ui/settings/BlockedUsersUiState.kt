/*
 * Immutable state for the blocked-users list; isLoading starts true, and busyBlockedId names the
 * entry being unblocked.
 */
package top.dalrato.app.ui.settings

import top.dalrato.app.data.model.BlockItem

data class BlockedUsersUiState(
    val items: List<BlockItem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val busyBlockedId: Int? = null,
    val message: String? = null
)
