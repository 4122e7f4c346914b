/*
 * Holds the state of one tag's post list: its posts, stickers by id, loading, paging and error
 * flags.
 */
package top.dalrato.app.ui.discover

import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.Sticker

data class TagPostsUiState(
    val tag: String = "",
    val posts: List<Post> = emptyList(),
    val stickers: Map<Int, Sticker> = emptyMap(),
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val errorMessage: String? = null,
)
