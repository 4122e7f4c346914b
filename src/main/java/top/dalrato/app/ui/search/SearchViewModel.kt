/*
 * Drives a search screen by turning typed text into searches and keeping all results in one
 * SearchUiState flow that the UI observes. Text passes through a debounced query stream into
 * performSearch, which loads page one from SearchRepository, while loadMore appends later pages. A
 * sequence counter lets only the newest search write its result or error, and a new search cancels
 * any page still loading. Search history is kept in SecurePrefs and copied into the state by
 * rereading it after each change, and stickers are loaded once at start, keyed by id.
 */
package top.dalrato.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.model.Sticker
import top.dalrato.app.data.repository.SearchRepository
import top.dalrato.app.data.repository.StickerRepository

class SearchViewModel(
    private val searchRepository: SearchRepository,
    private val stickerRepository: StickerRepository,
    private val prefs: SecurePrefs,
) : ViewModel() {
    /**
     * History is read from prefs at construction, so the first state already holds it.
     */
    private val _uiState = MutableStateFlow(
        SearchUiState(history = prefs.readSearchHistory()),
    )
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    /**
     * Holds the text as typed; only the debounced collector in init turns it into searches.
     */
    private val queryFlow = MutableStateFlow("")
    private var loadMoreJob: Job? = null
    // Bumped by each search, so a reply to an older one that lands later is dropped.
    private var searchSeq = 0

    init {
        viewModelScope.launch {
            // Typing "cat " and pausing 400 ms searches "cat"; if the text then becomes "cat  ",
            // it trims to the same string and distinctUntilChanged drops it. Blank text never
            // reaches performSearch.
            queryFlow
                .debounce(400L)
                .map(String::trim)
                .distinctUntilChanged()
                .filter(String::isNotEmpty)
                .collect { query -> performSearch(query) }
        }
        viewModelScope.launch {
            // If loading fails, stickers stays empty and no error is shown.
            runCatching { stickerRepository.stickers() }
                .onSuccess { stickers ->
                    _uiState.update { state -> state.copy(stickers = stickers.associateBy(Sticker::id)) }
                }
        }
    }

    /**
     * Clearing the text resets results and paging at once, without waiting for the debounce.
     */
    fun onQueryChange(value: String) {
        _uiState.update { state -> state.copy(query = value, errorMessage = null) }
        queryFlow.value = value
        if (value.isBlank()) {
            _uiState.update { state ->
                state.copy(
                    posts = emptyList(),
                    users = emptyList(),
                    hasMore = false,
                    page = 1,
                    hasSearched = false,
                )
            }
        }
    }

    /**
     * The search is launched directly because the debounced stream, after trimming and
     * distinctUntilChanged, would not emit again for unchanged text under a new type.
     */
    fun onTypeChange(type: String) {
        if (type == _uiState.value.type) return
        _uiState.update { state -> state.copy(type = type) }
        val query = _uiState.value.query.trim()
        if (query.isNotEmpty()) {
            queryFlow.value = query
            viewModelScope.launch { performSearch(query) }
        }
    }

    /**
     * The default reads the current query at call time. History is reread after adding, so the
     * state shows whatever order and contents prefs keeps.
     */
    fun submitQuery(value: String = _uiState.value.query) {
        val query = value.trim()
        if (query.isEmpty()) return
        prefs.addSearchHistory(query)
        _uiState.update { state -> state.copy(history = prefs.readSearchHistory()) }
        queryFlow.value = query
        viewModelScope.launch { performSearch(query) }
    }

    /**
     * The query is set first so the text field shows the keyword, since submitQuery does not set
     * it.
     */
    fun useHistory(keyword: String) {
        _uiState.update { state -> state.copy(query = keyword) }
        submitQuery(keyword)
    }

    fun removeHistory(keyword: String) {
        prefs.removeSearchHistory(keyword)
        _uiState.update { state -> state.copy(history = prefs.readSearchHistory()) }
    }

    fun clearHistory() {
        prefs.clearSearchHistory()
        _uiState.update { state -> state.copy(history = emptyList()) }
    }

    /**
     * The type is read once at the start, so a later type change does not alter this request.
     */
    private suspend fun performSearch(query: String) {
        val type = _uiState.value.type
        // Search A gets seq 1 and search B gets seq 2; when A's reply arrives, searchSeq is 2, so
        // A returns without writing.
        val seq = ++searchSeq
        // A page still loading for the previous query is cancelled, so it is not appended to these
        // results.
        loadMoreJob?.cancel()
        // Setting hasMore to false keeps loadMore from starting while the first page loads.
        _uiState.update { state -> state.copy(isSearching = true, isLoadingMore = false, hasMore = false, errorMessage = null) }

        // User search is skipped for queries shorter than 6 characters
        if (type == SearchUiState.TYPE_USER && query.length < SearchUiState.MIN_USER_QUERY) {
            // No request is made, and the state shows a finished search with no results and zero
            // totals. Taking a seq still makes any older reply that is in flight be dropped.
            _uiState.update { state ->
                state.copy(
                    posts = emptyList(),
                    users = emptyList(),
                    isSearching = false,
                    hasMore = false,
                    page = 1,
                    hasSearched = true,
                    postTotal = 0,
                    userTotal = 0,
                )
            }
            return
        }

        try {
            val response = searchRepository.search(
                query = query,
                type = type,
                page = 1,
            )
            if (seq != searchSeq) return
            // When the reply has no per-type total, the general total counts for the active type
            // only. With type "post", postTotal null and total 42, postTotal becomes 42, and a
            // null userTotal becomes 0.
            _uiState.update { state ->
                state.copy(
                    posts = response.posts,
                    users = response.users,
                    isSearching = false,
                    hasMore = response.hasMore,
                    page = 1,
                    errorMessage = null,
                    hasSearched = true,
                    postTotal = response.postTotal
                        ?: if (type == "post") response.total else 0,
                    userTotal = response.userTotal
                        ?: if (type == "user") response.total else 0,
                    aiExpanded = response.aiExpanded,
                    aiKeywords = response.aiKeywords,
                )
            }
        } catch (apiError: ApiException) {
            // Posts and users from the previous state are kept; only the searching flag and the
            // error change.
            if (seq != searchSeq) return
            _uiState.update { state ->
                state.copy(
                    isSearching = false,
                    errorMessage = apiError.message,
                    hasSearched = true,
                )
            }
        }
    }

    /**
     * The guards keep pages from overlapping and from loading during a first-page search. From
     * page 2 it requests page 3.
     */
    fun loadMore() {
        val current = _uiState.value
        val query = current.query.trim()
        if (query.isEmpty() || current.isSearching || current.isLoadingMore || !current.hasMore) return
        val nextPage = current.page + 1
        val type = current.type
        _uiState.update { state -> state.copy(isLoadingMore = true) }
        // The job is stored so performSearch can cancel it; this path has no seq check.
        loadMoreJob = viewModelScope.launch {
            try {
                val response = searchRepository.search(query, type, nextPage)
                // Missing totals keep the old values, and merging by id shows an item only once
                // even if it appears on two pages.
                _uiState.update { state ->
                    state.copy(
                        posts = (state.posts + response.posts).dedupeByIds { post -> post.id },
                        users = (state.users + response.users).dedupeByIds { user -> user.id },
                        isLoadingMore = false,
                        hasMore = response.hasMore,
                        page = nextPage,
                        postTotal = response.postTotal ?: state.postTotal,
                        userTotal = response.userTotal ?: state.userTotal,
                    )
                }
            } catch (apiError: ApiException) {
                // On failure, page and hasMore are left as they were, so the next call asks for
                // the same page again. The error replaces the list with its retry, so the list's
                // end does not ask again at once.
                _uiState.update { state -> state.copy(isLoadingMore = false, errorMessage = apiError.message) }
            }
        }
    }

    /**
     * Keeps the first item for each id, in order: ids [1, 2, 2, 3] give [1, 2, 3].
     */
    private fun <T> List<T>.dedupeByIds(idOf: (T) -> Int): List<T> = buildList {
        val seen = HashSet<Int>()
        for (item in this@dedupeByIds) {
            if (seen.add(idOf(item))) add(item)
        }
    }

    companion object {
        /**
         * The returned factory builds a SearchViewModel from these dependencies, whatever
         * modelClass is asked for.
         */
        fun factory(
            searchRepository: SearchRepository,
            stickerRepository: StickerRepository,
            prefs: SecurePrefs,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SearchViewModel(searchRepository, stickerRepository, prefs) as T
        }
    }
}
