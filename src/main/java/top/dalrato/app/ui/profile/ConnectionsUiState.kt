/*
 * Immutable state of a paged connection list; its defaults describe the first load of page one of
 * followers, with no error.
 */
package top.dalrato.app.ui.profile

import top.dalrato.app.data.model.ConnectionUser

data class ConnectionsUiState(
    val type: String = "followers",
    val users: List<ConnectionUser> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val isInitialLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
)
