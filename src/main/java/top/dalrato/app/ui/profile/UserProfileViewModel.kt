/*
 * Backs a user profile screen by loading the profile, a paged post list and a sticker catalog into
 * one immutable UserProfileUiState exposed as a StateFlow. It also runs follow, block and report
 * actions against the repositories. Each load or action launches in viewModelScope and publishes
 * through _uiState.update, so each change is a copy of the previous state. Posts page through
 * postPage and postsJob, which a reset rewinds and cancels. Busy flags in the state stop a second
 * follow or block request while one runs.
 */
package top.dalrato.app.ui.profile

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
import top.dalrato.app.data.repository.ModerationRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.ui.components.isoStringsToLocalDates

class UserProfileViewModel(
    private val userId: Int,
    private val currentUserId: Int?,
    private val userRepository: UserRepository,
    private val stickerRepository: StickerRepository,
    private val moderationRepository: ModerationRepository,
) : ViewModel() {
    /**
     * The only mutable copy of the state; methods write through update with a copy of the current
     * value, so coroutines finishing at different times keep each other's fields.
     */
    private val _uiState = MutableStateFlow(UserProfileUiState(userId = userId))
    val uiState: StateFlow<UserProfileUiState> = _uiState.asStateFlow()
    /**
     * Next page number to request; it advances only after a page arrives, so a failed load-more
     * asks for the same page again.
     */
    private var postPage = 1
    /** The posts load in flight; a reset cancels it so a late page never lands on the new list. */
    private var postsJob: Job? = null

    /**
     * The three loads run as separate coroutines with no ordering between them, so profile, posts
     * and stickers can reach the state in any order.
     */
    init { loadProfile(); loadPosts(reset = true); loadStickers() }

    /** Loads the sticker catalog keyed by id; failures are ignored. */
    private fun loadStickers() {
        viewModelScope.launch {
            // The list becomes a map from id to sticker; if ids repeat, associateBy keeps the last
            // one.
            runCatching { stickerRepository.stickers() }
                .onSuccess { list -> _uiState.update { it.copy(stickers = list.associateBy { sticker -> sticker.id }) } }
        }
    }

    private fun loadProfile() {
        viewModelScope.launch {
            try {
                val profile = userRepository.profile(userId)
                // A null currentUserId never matches, so a signed-out viewer is never treated as
                // the owner; for the owner the follow, block and presence lookups are skipped.
                val isSelf = currentUserId != null && currentUserId == userId
                val followState = if (isSelf) {
                    FollowUiState.Self
                } else {
                    // Only a failure of the profile call itself reaches the catch below; this
                    // lookup falls back to None, and any status other than "accepted" or "pending"
                    // also maps to None.
                    runCatching { userRepository.followStatus(userId).status }
                        .map { status ->
                            when (status) {
                                "accepted" -> FollowUiState.Following
                                "pending" -> FollowUiState.Pending
                                else -> FollowUiState.None
                            }
                        }
                        .getOrDefault(FollowUiState.None)
                }
                // Whether the current user has blocked this user; false when the lookup fails.
                val blocked = if (isSelf) false else {
                    runCatching { moderationRepository.blockedIds().contains(userId) }.getOrDefault(false)
                }
                // Presence: best-effort lookup of this single user's online status.
                val isOnline = if (isSelf) false else {
                    // A user missing from the returned map counts as offline, as does a failed
                    // call.
                    runCatching { userRepository.onlineStatus(listOf(userId))[userId] ?: false }.getOrDefault(false)
                }
                // All profile fields land in one copy, and errorMessage is cleared so a successful
                // retry removes an earlier error.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        user = profile.user,
                        activityLevel = profile.activityLevel,
                        followerCount = profile.followerCount,
                        followingCount = profile.followingCount,
                        recentCheckIns = isoStringsToLocalDates(profile.recentCheckIns),
                        errorMessage = null,
                        followState = followState,
                        isBlocked = blocked,
                        isOnline = isOnline,
                    )
                }
            } catch (e: ApiException) {
                // Only ApiException is caught; errorMessage is shared with the post loads, so
                // either can set it.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
            }
        }
    }

    /**
     * Shows loading again and clears the error before reloading, since loadProfile itself never
     * sets isLoading to true.
     */
    fun retryProfile() { _uiState.update { it.copy(isLoading = true, errorMessage = null) }; loadProfile() }

    fun switchCategory(category: String) {
        // Picking the current category returns early, so it doesn't refetch.
        if (category == _uiState.value.category) return
        // The list empties at once so posts from the old category aren't shown while page 1 loads.
        _uiState.update { it.copy(category = category, posts = emptyList(), isLoadingPosts = true) }
        loadPosts(reset = true)
    }

    fun retryPosts() { _uiState.update { it.copy(isLoadingPosts = true) }; loadPosts(reset = true) }

    fun loadMorePosts() {
        val state = _uiState.value
        // Rejects a request while one is pending, and stops once the server has reported no
        // further pages.
        if (state.isLoadingMore || !state.hasMore) return
        _uiState.update { it.copy(isLoadingMore = true) }
        loadPosts(reset = false)
    }

    private fun loadPosts(reset: Boolean) {
        // The reset happens before launch, so the request below already uses page 1. It also
        // cancels the load in flight, which then neither advances the page nor adds its posts;
        // this load clears the loading flags that one had set.
        if (reset) { postPage = 1; postsJob?.cancel() }
        postsJob = viewModelScope.launch {
            try {
                val page = userRepository.userPosts(userId, postPage)
                postPage += 1
                _uiState.update { state ->
                    val filtered = filterByCategory(page.posts, state.category)
                    state.copy(
                        posts = if (reset) filtered else state.posts + filtered,
                        isLoadingPosts = false,
                        isLoadingMore = false,
                        hasMore = page.hasMore,
                    )
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isLoadingPosts = false, isLoadingMore = false, errorMessage = e.message) }
            }
        }
    }

    private fun filterByCategory(posts: List<top.dalrato.app.data.model.Post>, category: String): List<top.dalrato.app.data.model.Post> =
        if (category == UserProfileUiState.ALL_CATEGORY) posts else posts.filter { it.category == category }

    fun toggleFollow() {
        val state = _uiState.value
        // The state is read once before launching; isFollowBusy stays set until the request ends,
        // so a second tap meanwhile returns here.
        if (state.followState == FollowUiState.Self || state.isFollowBusy) return
        _uiState.update { it.copy(isFollowBusy = true) }
        viewModelScope.launch {
            try {
                when (state.followState) {
                    FollowUiState.Following -> {
                        userRepository.unfollow(userId)
                        _uiState.update {
                            // The follower count drops locally, floored at 0: a count of 0 stays 0
                            // rather than becoming -1.
                            it.copy(
                                isFollowBusy = false,
                                followState = FollowUiState.None,
                                followerCount = (it.followerCount - 1).coerceAtLeast(0),
                            )
                        }
                    }
                    FollowUiState.None -> {
                        val response = userRepository.follow(userId)
                        // A pending follow leaves the follower count unchanged and only sets the
                        // state and a toast; without a server message a fixed default text is
                        // shown.
                        if (response.status == "pending") {
                            val message = response.message ?: "关注申请已发送"
                            _uiState.update {
                                it.copy(
                                    isFollowBusy = false,
                                    followState = FollowUiState.Pending,
                                    toastMessage = message,
                                )
                            }
                        } else {
                            // Any other response status is taken as an accepted follow and adds
                            // one follower locally.
                            _uiState.update {
                                it.copy(
                                    isFollowBusy = false,
                                    followState = FollowUiState.Following,
                                    followerCount = it.followerCount + 1,
                                )
                            }
                        }
                    }
                    FollowUiState.Pending -> {
                        // Withdrawing a pending request uses the same unfollow call and leaves the
                        // count alone, since the pending follow never added to it.
                        userRepository.unfollow(userId)
                        _uiState.update {
                            it.copy(
                                isFollowBusy = false,
                                followState = FollowUiState.None,
                            )
                        }
                    }
                    else -> {
                        // Any other follow state sends no request and only releases the busy flag.
                        _uiState.update { it.copy(isFollowBusy = false) }
                    }
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isFollowBusy = false, toastMessage = e.message) }
            }
        }
    }

    /** 举报该用户；结果以 toast 提示。 */
    fun reportUser(reasonType: String, reason: String) {
        // Reporting has no busy flag, so each call sends its own request; the toast is either the
        // fixed confirmation text or the exception message.
        viewModelScope.launch {
            val message = try {
                moderationRepository.reportUser(userId, reasonType, reason)
                "举报已提交，管理员会尽快处理"
            } catch (e: ApiException) {
                e.message
            }
            _uiState.update { it.copy(toastMessage = message) }
        }
    }

    /** Clears a one-shot toast after the UI has shown it. */
    fun consumeToast() { _uiState.update { it.copy(toastMessage = null) } }

    /**
     * Toggles whether the current user blocks [userId]. Blocking resets the local follow state
     * to [FollowUiState.None]; [UserProfileUiState.isBlocked] reflects the new state.
     */
    fun toggleBlock() {
        val state = _uiState.value
        // isSelf here is read from the state, not the local value computed in loadProfile.
        if (state.isSelf || state.isBlockBusy) return
        _uiState.update { it.copy(isBlockBusy = true) }
        viewModelScope.launch {
            try {
                // The new value comes from the snapshot taken before launch; isBlockBusy rejects
                // overlapping toggles, so that snapshot is still current.
                val nowBlocked = !state.isBlocked
                if (state.isBlocked) moderationRepository.unblock(userId) else moderationRepository.block(userId)
                // After blocking, clear the followed state so the header follow button updates immediately.
                _uiState.update {
                    // Unblocking keeps the current follow state; each direction shows its own
                    // fixed toast text.
                    it.copy(
                        isBlockBusy = false,
                        isBlocked = nowBlocked,
                        followState = if (nowBlocked) FollowUiState.None else it.followState,
                        toastMessage = if (nowBlocked) "已拉黑该用户" else "已取消拉黑",
                    )
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isBlockBusy = false, toastMessage = e.message) }
            }
        }
    }

    companion object {
        /**
         * Builds the view model from the captured arguments whatever modelClass is requested; the
         * unchecked cast relies on the caller asking for UserProfileViewModel.
         */
        fun factory(
            userId: Int,
            currentUserId: Int?,
            userRepository: UserRepository,
            stickerRepository: StickerRepository,
            moderationRepository: ModerationRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                UserProfileViewModel(userId, currentUserId, userRepository, stickerRepository, moderationRepository) as T
        }
    }
}
