/*
 * Holds one immutable snapshot of the user, stats, post and favorite lists, folders, follow
 * counts, loading and paging flags, messages and theme mode; changes are made by copying it with
 * new values.
 */
package top.dalrato.app.ui.mine

import top.dalrato.app.data.model.FavoriteFolder
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.User
import top.dalrato.app.data.model.UserStats
import top.dalrato.app.ui.theme.ThemeMode

data class MineUiState(
    val user: User? = null,
    val stats: UserStats? = null,
    val myPosts: List<Post> = emptyList(),
    val favorites: List<Post> = emptyList(),
    val folders: List<FavoriteFolder> = emptyList(),
    val selectedFolderId: Int? = null,
    val followerCount: Int = 0,
    val followingCount: Int = 0,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMorePosts: Boolean = true,
    val errorMessage: String? = null,
    val toastMessage: String? = null,
    val themeMode: ThemeMode = ThemeMode.System
) {
    companion object {
        const val PAGE_SIZE = 20
    }
}
