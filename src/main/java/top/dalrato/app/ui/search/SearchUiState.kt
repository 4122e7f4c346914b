/*
 * Holds the search screen's query, results, paging, error and history in read-only fields; two
 * getters derive their flags from these fields on every read.
 */
package top.dalrato.app.ui.search

import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.SearchUser
import top.dalrato.app.data.model.Sticker

data class SearchUiState(
    val query: String = "",
    val type: String = TYPE_ALL,
    val posts: List<Post> = emptyList(),
    val users: List<SearchUser> = emptyList(),
    val isSearching: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val page: Int = 1,
    val errorMessage: String? = null,
    val hasSearched: Boolean = false,
    val postTotal: Int = 0,
    val userTotal: Int = 0,
    val history: List<String> = emptyList(),
    val stickers: Map<Int, Sticker> = emptyMap(),
    val aiExpanded: Boolean = false,
    val aiKeywords: List<String> = emptyList(),
) {
    /**
     * True only for trimmed lengths 1 to 5, so " abc " gives true and an empty or blank query
     * gives false.
     */
    val userSearchTooShort: Boolean
        get() = query.trim().length in 1 until MIN_USER_QUERY

    /**
     * True only once a search has finished with no posts, no users and no error.
     */
    val isEmptyResult: Boolean
        get() = hasSearched && !isSearching && posts.isEmpty() && users.isEmpty() && errorMessage == null

    companion object {
        const val TYPE_ALL = "all"
        const val TYPE_POST = "post"
        const val TYPE_USER = "user"
        const val MIN_USER_QUERY = 6
    }
}
