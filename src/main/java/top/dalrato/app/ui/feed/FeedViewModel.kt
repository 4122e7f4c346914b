/*
 * Keeps the feed screen's state in one StateFlow and fills it from the post, home-widget, check-in
 * and sticker repositories. Construction starts the first feed load (cache first, then network),
 * the banner, announcement and sticker fetches, the check-in status for logged-in users, and two
 * listeners that drop removed posts and refresh after a publish. Sort and category switches, retry
 * and refresh all go through load, which cancels running loads and sets paging to page 2. loadMore
 * appends later pages by nextPage and skips duplicates. Like toggles change the list before the
 * server answers, then reconcile or roll back.
 */
package top.dalrato.app.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.repository.CheckInRepository
import top.dalrato.app.data.repository.HomeWidgetRepository
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository

class FeedViewModel(
    private val repository: PostRepository,
    private val homeWidgetRepository: HomeWidgetRepository,
    private val checkInRepository: CheckInRepository,
    private val stickerRepository: StickerRepository,
    private val isLoggedIn: Boolean,
) : ViewModel() {
    /**
     * Every change goes through update, which retries its lambda on contention, so coroutines that
     * finish at the same time cannot lose each other's copies.
     */
    private val _uiState = MutableStateFlow(FeedUiState())
    val uiState: StateFlow<FeedUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null
    private var loadMoreJob: Job? = null
    /**
     * The page number loadMore asks for next: load sets it to 2 after page 1 arrives, and each
     * successful loadMore adds one.
     */
    private var nextPage = 1

    init {
        load(reset = true, allowCache = true)
        loadHomeWidgets()
        loadStickers()
        if (isLoggedIn) loadCheckInStatus()
        viewModelScope.launch {
            // Each emitted id removes matching posts from the list as it is now; posts fetched
            // later are not checked against earlier ids.
            repository.removedPostIds.collect { removedId ->
                _uiState.update { state ->
                    state.copy(posts = state.posts.filterNot { it.id == removedId })
                }
            }
        }
        viewModelScope.launch {
            // Goes through refresh, so a publish shows the refresh indicator the same way a
            // pull-to-refresh does.
            repository.publishedSignal.collect { refresh() }
        }
    }

    private fun loadStickers() {
        viewModelScope.launch {
            // On failure the stickers map keeps its earlier value. associateBy keeps the last
            // sticker for a repeated id.
            runCatching { stickerRepository.stickers() }
                .onSuccess { stickers ->
                    _uiState.update { it.copy(stickers = stickers.associateBy { sticker -> sticker.id }) }
                }
        }
    }

    private fun loadHomeWidgets() {
        viewModelScope.launch {
            // Banners and announcements load one after another in the same coroutine; each call
            // has its own runCatching, so a failed banner call does not stop the announcements.
            runCatching { homeWidgetRepository.banners() }
                .onSuccess { banners -> _uiState.update { it.copy(banners = banners) } }
            runCatching { homeWidgetRepository.announcements() }
                .onSuccess { announcements ->
                    val pinned = announcements.firstOrNull { it.isPinned && it.isActive }
                    val popup = announcements.firstOrNull { it.isPopup && it.isActive }
                    _uiState.update {
                        it.copy(
                            announcement = pinned,
                            popupAnnouncement = popup,
                        )
                    }
                }
        }
    }

    private fun loadCheckInStatus() {
        viewModelScope.launch {
            runCatching { checkInRepository.status() }
                .onSuccess { status ->
                    _uiState.update {
                        it.copy(
                            checkInStreak = status.streak,
                            checkedInToday = status.checkedIn,
                        )
                    }
                }
        }
    }

    /**
     * Does nothing for guests, matching the check in init.
     */
    fun refreshCheckInStatus() {
        if (isLoggedIn) {
            loadCheckInStatus()
        }
    }

    fun dismissAnnouncementBar() {
        // Only hides the bar; the announcement itself stays in state.
        _uiState.update { it.copy(announcementBarVisible = false) }
    }

    fun dismissPopupAnnouncement() {
        _uiState.update { it.copy(popupAnnouncement = null) }
    }

    fun switchSort(sort: String) {
        // Picking the current sort again returns early, so no reload starts.
        if (sort == _uiState.value.sort) return
        // State must change before load, because load reads sort and category from the current
        // value when it is called.
        _uiState.update { it.copy(sort = sort, errorMessage = null) }
        load(reset = true, allowCache = false)
    }

    fun switchCategory(category: String) {
        if (category == _uiState.value.category) return
        _uiState.update { it.copy(category = category, errorMessage = null) }
        load(reset = true, allowCache = false)
    }

    fun refresh() {
        // The only call that sets isUserRefresh, so only here does isRefreshing turn on.
        load(reset = true, allowCache = false, isUserRefresh = true)
    }

    fun toggleLike(postId: Int) {
        if (!isLoggedIn) return
        var snapshot: Post? = null
        // Optimistic update; the original post is kept for rollback on failure.
        _uiState.update { state ->
            state.copy(
                posts = state.posts.map { post ->
                    if (post.id == postId) {
                        // snapshot holds the post as it was before the flip; for example, likes 10
                        // and not liked becomes likes 11 and liked.
                        snapshot = post
                        post.copy(
                            isLiked = !post.isLiked,
                            likes = post.likes + if (post.isLiked) -1 else 1,
                        )
                    } else {
                        post
                    }
                },
            )
        }
        viewModelScope.launch {
            try {
                // liked is the server's final state, which may differ from the optimistic flip.
                val liked = repository.toggleLike(postId)
                _uiState.update { state ->
                    state.copy(
                        posts = state.posts.map { post ->
                            if (post.id != postId || post.isLiked == liked) {
                                post
                            } else {
                                post.copy(
                                    isLiked = liked,
                                    likes = post.likes + if (liked) 1 else -1,
                                )
                            }
                        },
                    )
                }
            } catch (e: ApiException) {
                // If the post was not in the list, no snapshot exists; state stays unchanged and
                // no error is shown.
                val original = snapshot ?: return@launch
                _uiState.update { state ->
                    state.copy(
                        posts = state.posts.map { post ->
                            if (post.id == postId) original else post
                        },
                        errorMessage = e.message,
                    )
                }
            }
        }
    }

    fun retry() {
        load(reset = true, allowCache = false)
    }

    fun loadMore() {
        val state = _uiState.value
        // Blocks a second page load, paging during a refresh, paging past the end, and paging
        // before any first page exists.
        if (state.isLoadingMore || state.isRefreshing || !state.hasMore || state.posts.isEmpty()) {
            return
        }

        _uiState.update { it.copy(isLoadingMore = true) }

        // Stored so load can cancel it when sort, category or refresh replaces the list.
        loadMoreJob = viewModelScope.launch {
            try {
                // Uses the sort and category read before the launch.
                val result =
                    if (state.sort == SORT_FOLLOWING) {
                        repository.loadFollowingPage(nextPage)
                    } else {
                        repository.loadPage(state.sort, state.category, nextPage)
                    }
                // Moves forward only after success, so a failed call asks for the same page next
                // time.
                nextPage += 1

                _uiState.update { current ->
                    // Skip posts that are already in the list.
                    val seenIds = current.posts.map { it.id }.toHashSet()
                    // seenIds.add returns false for ids already present, so duplicates within the
                    // new page are dropped too.
                    current.copy(
                        posts = current.posts + result.posts.filter { post -> seenIds.add(post.id) },
                        isLoadingMore = false,
                        hasMore = result.hasMore,
                    )
                }
            } catch (e: ApiException) {
                // hasMore is left as it was, so loadMore can try the same page again.
                _uiState.update { it.copy(isLoadingMore = false, errorMessage = e.message) }
            }
        }
    }

    private fun load(reset: Boolean, allowCache: Boolean, isUserRefresh: Boolean = false) {
        // Cancel the previous load and any page load so a slower response for an older sort or
        // category cannot overwrite or be appended to the newer one. A cancelled page load leaves
        // isLoadingMore set until this load ends.
        loadJob?.cancel()
        loadMoreJob?.cancel()
        // Read before launching, so the sort and category are those set by the caller just before.
        val state = _uiState.value
        loadJob =
            viewModelScope.launch {
                if (isUserRefresh) {
                    _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
                }

                // Only init passes allowCache, so cached posts show only on the first load while
                // the network call runs; a failed or empty read is ignored.
                if (reset && allowCache) {
                    val cached = runCatching { repository.readCachedFeed() }.getOrDefault(emptyList())
                    if (cached.isNotEmpty()) {
                        _uiState.update { it.copy(posts = cached, isInitialLoading = false) }
                    }
                }

                try {
                    // Inference is requested only for the latest sort with that one category on a
                    // reset load.
                    val allowInference = state.sort == SORT_LATEST && state.category == "全部"
                    val result =
                        if (state.sort == SORT_FOLLOWING) {
                            repository.loadFollowingPage(1)
                        } else {
                            repository.refreshFirstPage(state.sort, state.category, allowInference && reset)
                        }
                    // Page 1 is now loaded, so the next page to load is 2.
                    nextPage = 2
                    // A negative followingCount from the result keeps the earlier count.
                    _uiState.update {
                        it.copy(
                            posts = result.posts,
                            isInitialLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            hasMore = result.hasMore,
                            errorMessage = null,
                            followingCount = if (result.followingCount >= 0) result.followingCount else it.followingCount,
                        )
                    }
                } catch (e: ApiException) {
                    // Posts stay as they were, so cached or earlier posts remain visible next to
                    // the error.
                    _uiState.update { it.copy(isInitialLoading = false, isRefreshing = false, isLoadingMore = false, errorMessage = e.message) }
                }
            }
    }

    companion object {
        /**
         * state.sort is compared to these values; only SORT_FOLLOWING uses a different repository
         * call, and that call ignores category.
         */
        const val SORT_LATEST = "latest"
        const val SORT_HOT = "hot"
        const val SORT_FOLLOWING = "following"

        fun factory(
            repository: PostRepository,
            homeWidgetRepository: HomeWidgetRepository,
            checkInRepository: CheckInRepository,
            stickerRepository: StickerRepository,
            isLoggedIn: Boolean,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is not checked; each call builds a new FeedViewModel with the captured
            // dependencies.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return FeedViewModel(
                    repository,
                    homeWidgetRepository,
                    checkInRepository,
                    stickerRepository,
                    isLoggedIn,
                ) as T
            }
        }
    }
}
