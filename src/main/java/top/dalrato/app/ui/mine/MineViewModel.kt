/*
 * Backs the profile screen by keeping one immutable MineUiState in a StateFlow; each loader
 * launches a coroutine in viewModelScope, calls a repository and merges the result into that state
 * with update. Successful loads of stats, the first page of posts, favorites, folders and follow
 * counts are written to DiskCache, and when an ApiException is isOfflineRecoverable the same key
 * is read back and shown instead. Construction starts the stats, posts, favorites and folders
 * loads at once, while follow counts wait until setCurrentUser supplies a user. User actions
 * change server data or settings first, then patch the state or reload it.
 */
package top.dalrato.app.ui.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.cache.DiskCache
import top.dalrato.app.core.cache.isOfflineRecoverable
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.prefs.ThemeSettings
import top.dalrato.app.data.model.FavoriteFolder
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.ProfileResponse
import top.dalrato.app.data.model.User
import top.dalrato.app.data.model.UserStats
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.ui.theme.ThemeMode

/**
 * 「我的」页面 ViewModel：
 * - 启动时拉取统计、我的帖子（第一页）、收藏、收藏分组；
 * - 当收到账号登录态后保存用户，并拉取互动统计（关注/粉丝）；
 * - 公开 [uiState] 给视图层渲染。
 */
class MineViewModel(
    private val userRepository: UserRepository,
    private val postRepository: PostRepository,
    private val themeSettings: ThemeSettings,
    private val diskCache: DiskCache = ServiceLocator.diskCache
) : ViewModel() {

    /**
     * The theme is read from ThemeSettings once here; after that the state only changes when
     * setThemeMode is called.
     */
    private val _uiState = MutableStateFlow(MineUiState(themeMode = themeSettings.mode.value))
    val uiState: StateFlow<MineUiState> = _uiState.asStateFlow()

    /**
     * The next page number to request; it advances only after a page arrives, so a failed
     * load-more retries the same page.
     */
    private var postPage: Int = 1

    /** The posts load in flight; a reset cancels it so a late page never lands on the new list. */
    private var postsJob: Job? = null

    /** The favorites load in flight; a newer load cancels it so a late list never replaces a newer one. */
    private var favoritesJob: Job? = null

    /**
     * Stays true once any user has been bound, even if a null user is injected later.
     */
    private var userBoundOnce: Boolean = false

    init {
        // 用户身份由 [setCurrentUser] 单独注入。
        loadStats()
        loadMyPosts(reset = true)
        loadFavorites()
        loadFolders()
    }

    /// 由 shell 注入当前用户；登录态变化后再拉一次粉丝 / 关注。
    ///
    /// 仅在同一 [User.id] 已加载过 follow counts 时跳过自动 refresh；
    /// 跨账号（A → B → A）切回 A 时视为新 identity，需要 refresh 一次刷新关注/粉丝 counts。
    fun setCurrentUser(user: User?) {
        // Read before the update below, so it holds the previous account's id for the comparison.
        val previousId = _uiState.value.user?.id
        _uiState.update { it.copy(user = user) }
        if (user != null) {
            val id = user.id
            if (!userBoundOnce) {
                // 首次绑定：补拉粉丝 / 关注；
                userBoundOnce = true
                loadFollowCounts(id)
            } else if (previousId != null && previousId == id) {
                return
            } else {
                // refresh reads the user just stored, so the follow counts are fetched for the new
                // id.
                refresh()
            }
        }
    }

    private fun loadFollowCounts(userId: Int) {
        viewModelScope.launch {
            // runCatching also catches non-API errors; only ApiException falls through to the
            // cache below.
            runCatching { userRepository.profile(userId) }
                .onSuccess { resp ->
                    diskCache.write(profileKey(userId), ProfileResponse.serializer(), resp)
                    _uiState.update {
                        it.copy(
                            followerCount = resp.followerCount,
                            followingCount = resp.followingCount
                        )
                    }
                }
                .onFailure { e ->
                    val api = e as? ApiException ?: return@launch
                    if (!api.isOfflineRecoverable) return@launch
                    // The cache is per user id, so one account's counts are never shown for
                    // another.
                    val cached = diskCache.read(profileKey(userId), ProfileResponse.serializer()) ?: return@launch
                    _uiState.update {
                        it.copy(
                            followerCount = cached.data.followerCount,
                            followingCount = cached.data.followingCount
                        )
                    }
                }
        }
    }

    private fun loadStats() {
        viewModelScope.launch {
            try {
                val stats = userRepository.stats()
                diskCache.write(KEY_STATS, UserStats.serializer(), stats)
                // isLoading is cleared here as well as in loadMyPosts; whichever finishes first
                // ends the spinner.
                _uiState.update { it.copy(stats = stats, isLoading = false, errorMessage = null) }
            } catch (e: ApiException) {
                // Non-recoverable errors skip the cache, so the stats already shown stay in place
                // and the error message is displayed.
                val cached = if (e.isOfflineRecoverable) diskCache.read(KEY_STATS, UserStats.serializer()) else null
                _uiState.update {
                    it.copy(
                        stats = cached?.data ?: it.stats,
                        isLoading = false,
                        // 有磁盘缓存就不弹错误；无缓存且拉取失败才提示。
                        errorMessage = if (cached != null) null else e.message
                    )
                }
            }
        }
    }

    /**
     * reset = true starts from page 1 and replaces the list; false appends the next page.
     */
    private fun loadMyPosts(reset: Boolean) {
        // Reset happens before the launch, so the request below always asks for page 1. It also
        // cancels the load in flight, which then neither advances the page nor adds its rows; this
        // load clears the loading flags that one had set.
        if (reset) { postPage = 1; postsJob?.cancel() }
        postsJob = viewModelScope.launch {
            try {
                val (rows, hasMore) = userRepository.myPosts(postPage, MineUiState.PAGE_SIZE)
                postPage += 1
                // Only the first page is cached, which matches the KEY_MY_POSTS name; appended
                // pages are never stored.
                if (reset) diskCache.write(KEY_MY_POSTS, ListSerializer(Post.serializer()), rows)
                _uiState.update {
                    it.copy(
                        myPosts = if (reset) rows else it.myPosts + rows,
                        isLoading = false,
                        isLoadingMore = false,
                        hasMorePosts = hasMore
                    )
                }
            } catch (e: ApiException) {
                // The cache is used only for a reset, because it holds page 1 and cannot stand in
                // for a later page.
                val cached = if (reset && e.isOfflineRecoverable) {
                    diskCache.read(KEY_MY_POSTS, ListSerializer(Post.serializer()))
                } else {
                    null
                }
                _uiState.update {
                    it.copy(
                        myPosts = cached?.data ?: it.myPosts,
                        isLoading = false,
                        isLoadingMore = false,
                        hasMorePosts = cached?.let { c -> c.data.size >= MineUiState.PAGE_SIZE } ?: it.hasMorePosts,
                        errorMessage = if (cached != null) null else e.message
                    )
                }
            }
        }
    }

    /**
     * The default is evaluated at call time, so calls without an argument reload whichever folder
     * is currently selected.
     */
    private fun loadFavorites(folderId: Int? = _uiState.value.selectedFolderId) {
        favoritesJob?.cancel()
        favoritesJob = viewModelScope.launch {
            try {
                val rows = userRepository.myFavorites(folderId = folderId?.toString())
                // Each folder has its own cache entry; see favoritesKey.
                diskCache.write(favoritesKey(folderId), ListSerializer(Post.serializer()), rows)
                _uiState.update { it.copy(favorites = rows) }
            } catch (e: ApiException) {
                // Unlike stats and posts, favorites failures set no errorMessage; the previous
                // list simply stays.
                if (!e.isOfflineRecoverable) return@launch
                val cached = diskCache.read(favoritesKey(folderId), ListSerializer(Post.serializer())) ?: return@launch
                _uiState.update { it.copy(favorites = cached.data) }
            }
        }
    }

    private fun loadFolders() {
        viewModelScope.launch {
            runCatching { userRepository.favoriteFolders() }
                .onSuccess { rows ->
                    diskCache.write(KEY_FOLDERS, ListSerializer(FavoriteFolder.serializer()), rows)
                    _uiState.update { it.copy(folders = rows) }
                }
                .onFailure { e ->
                    val api = e as? ApiException ?: return@launch
                    if (!api.isOfflineRecoverable) return@launch
                    val cached = diskCache.read(KEY_FOLDERS, ListSerializer(FavoriteFolder.serializer())) ?: return@launch
                    _uiState.update { it.copy(folders = cached.data) }
                }
        }
    }

    fun selectFolder(folderId: Int?) {
        // Selecting the folder that is already selected does nothing, which avoids a redundant
        // reload.
        if (folderId == _uiState.value.selectedFolderId) return
        _uiState.update { it.copy(selectedFolderId = folderId) }
        loadFavorites(folderId = folderId)
    }

    fun createFolder(name: String) {
        val trimmed = name.trim()
        // Blank or whitespace-only names are dropped without a request or toast.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            try {
                userRepository.createFavoriteFolder(trimmed)
                // loadFolders launches its own coroutine, so the toast below is set without
                // waiting for the new folder list.
                loadFolders()
                _uiState.update { it.copy(toastMessage = "已创建分组「$trimmed」") }
            } catch (e: ApiException) {
                _uiState.update { it.copy(toastMessage = e.message) }
            }
        }
    }

    fun moveFavorite(postId: Int, folderId: Int?) {
        viewModelScope.launch {
            try {
                userRepository.moveFavorite(postId, folderId)
                // Folders and favorites are both reloaded because a move changes folder contents
                // and possibly the visible favorites list.
                loadFolders()
                loadFavorites()
                _uiState.update {
                    // A null folderId means the post is taken out of any folder.
                    it.copy(toastMessage = if (folderId == null) "已移出分组" else "已移动到分组")
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(toastMessage = e.message) }
            }
        }
    }

    /// 下拉刷新：拉取最新统计 + 第一页帖子 + 收藏，已登录时再拉粉丝 / 关注。
    fun refresh() {
        // isLoading is cleared by whichever of loadStats and loadMyPosts finishes first.
        // Folders are not reloaded here.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        loadStats()
        loadMyPosts(reset = true)
        loadFavorites()
        // Follow counts are only fetched while a user is bound.
        _uiState.value.user?.let { loadFollowCounts(it.id) }
    }

    /// 「加载更多」：正在加载或没有更多时忽略。
    fun loadMorePosts() {
        val state = _uiState.value
        // isLoadingMore is set synchronously before the launch, so a second call made before this
        // page arrives is ignored.
        if (state.isLoadingMore || !state.hasMorePosts) return
        _uiState.update { it.copy(isLoadingMore = true) }
        loadMyPosts(reset = false)
    }

    fun removeFavorite(postId: Int) {
        viewModelScope.launch {
            try {
                // toggleFavorite is used as removal; on success the post is filtered out locally
                // rather than reloading the list.
                postRepository.toggleFavorite(postId)
                _uiState.update {
                    it.copy(favorites = it.favorites.filterNot { p -> p.id == postId })
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(toastMessage = e.message) }
            }
        }
    }

    /// 切换主题：立即写入 [ThemeSettings]，并同步到 [uiState] 让视图层重组。
    fun setThemeMode(mode: ThemeMode) {
        // The setting is persisted first, so the state never shows a mode that ThemeSettings does
        // not hold.
        themeSettings.setMode(mode)
        _uiState.update { it.copy(themeMode = mode) }
    }

    /**
     * Clearing the message after it is shown lets an identical later message be delivered again.
     */
    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    companion object {
        private const val KEY_STATS = "mine_stats"
        private const val KEY_MY_POSTS = "mine_posts_page1"
        private const val KEY_FOLDERS = "mine_folders"
        /**
         * Example: user 42 maps to "mine_profile_42".
         */
        private fun profileKey(userId: Int) = "mine_profile_$userId"
        /**
         * Example: folder 7 maps to "mine_favorites_7"; null, meaning all favorites, maps to
         * "mine_favorites_all".
         */
        private fun favoritesKey(folderId: Int?) = "mine_favorites_${folderId ?: "all"}"

        /**
         * The factory does not pass diskCache, so instances it creates use the ServiceLocator
         * default.
         */
        fun factory(
            userRepository: UserRepository,
            postRepository: PostRepository,
            themeSettings: ThemeSettings
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory returns a MineViewModel whatever
            // modelClass is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MineViewModel(userRepository, postRepository, themeSettings) as T
        }
    }
}
