/*
 * Immutable state for a paged list of posts plus Int-keyed stickers; defaults start in loading,
 * with no error and nothing more to fetch.
 */
package top.dalrato.app.ui.discover

import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.Sticker

data class SuccessWallUiState(
    val posts: List<Post> = emptyList(),
    val stickers: Map<Int, Sticker> = emptyMap(),
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val errorMessage: String? = null,
)
