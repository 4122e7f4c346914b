/*
 * Holds the state of one post's detail screen in a single StateFlow and drives it from repository
 * calls launched in viewModelScope. Construction starts five independent loads: stickers, the
 * config's delete and edit windows, related posts, the post itself (a cached frame first, then
 * fresh data) and the first comment page. Each load writes only its own fields through
 * _uiState.update, so they can finish in any order. Most user actions set a busy flag in the state
 * before launching, return early while it is set, and clear it on success or on ApiException.
 * Comment paging shares nextCommentPage and commentsJob, so a reset load cancels any running page
 * request and starts again from page 1.
 */
package top.dalrato.app.ui.detail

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
import top.dalrato.app.data.model.CreateCommentRequest
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.PostUnavailableException
import top.dalrato.app.data.repository.StickerRepository

/**
 * postId is fixed for the life of the instance, and every load and action that takes a post id
 * passes it or the id of the post already in state.
 */
class PostDetailViewModel(
    private val postId: Int,
    private val repository: PostRepository,
    private val stickerRepository: StickerRepository,
    private val configRepository: ConfigRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()
    /**
     * The next page number for loadMoreComments. A successful first page sets it to 2 and each
     * successful extra page adds one, so after a reset and one load-more it is 3.
     */
    private var nextCommentPage = 1
    // The running comment request, first page or load-more; a reset load cancels it.
    private var commentsJob: Job? = null
    /**
     * Keeps reportView to at most one call per instance, even when retryDetail runs loadDetail
     * again.
     */
    private var viewReported = false

    companion object {
        /**
         * The returned factory ignores modelClass and always builds a PostDetailViewModel; the
         * unchecked cast only holds when this class is the one requested.
         */
        fun factory(
            postId: Int,
            repository: PostRepository,
            stickerRepository: StickerRepository,
            configRepository: ConfigRepository
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PostDetailViewModel(
                    postId,
                    repository,
                    stickerRepository,
                    configRepository
                ) as T
        }
    }

    /**
     * These calls only launch coroutines, so the loads run concurrently and none of them waits for
     * another; until each finishes, its fields keep their DetailUiState defaults.
     */
    init {
        loadStickers()
        loadActionWindows()
        loadRelated()
        loadDetail()
        loadComments(reset = true)
    }

    /**
     * A failure is swallowed and related keeps its previous value.
     */
    private fun loadRelated() {
        viewModelScope.launch {
            // best-effort
            runCatching { repository.loadRelated(postId) }.onSuccess { related ->
                _uiState.update { it.copy(related = related) }
            }
        }
    }

    private fun loadActionWindows() {
        viewModelScope.launch {
            // The cached config wins, and a refresh is tried only when there is none; if the
            // refresh fails the result is null and the three window fields keep their defaults.
            val config = configRepository.cachedConfig()
                ?: runCatching { configRepository.refreshConfig() }.getOrNull()
            if (config != null) {
                _uiState.update {
                    it.copy(
                        postDeleteMinutes = config.postDeleteMinutes,
                        commentDeleteMinutes = config.commentDeleteMinutes,
                        commentEditMinutes = config.commentEditMinutes
                    )
                }
            }
        }
    }

    private fun loadStickers() {
        viewModelScope.launch {
            // best-effort
            runCatching { stickerRepository.stickers() }.onSuccess { stickers ->
                _uiState.update {
                    it.copy(
                        stickers = stickers.associateBy { sticker -> sticker.id },
                        stickerList = stickers
                    )
                }
            }
        }
    }

    private fun loadDetail() {
        viewModelScope.launch {
            // The cached post is shown right away with isLoading false; isCachedFrame stays true
            // until fresh data replaces it.
            runCatching { repository.readCachedDetail(postId) }.getOrNull()?.let { cached ->
                _uiState.update {
                    it.copy(
                        post = cached,
                        isCachedFrame = true,
                        isLoading = false
                    )
                }
            }
            try {
                // If this throws PostUnavailableException, any cached frame already shown is
                // cleared. An ApiException instead keeps the cached post and only sets
                // errorMessage.
                val freshPost = repository.fetchDetail(postId)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        post = freshPost,
                        errorMessage = null,
                        isCachedFrame = false,
                        unavailableMessage = null
                    )
                }
                // 详情页进入计一个浏览。
                if (!viewReported) {
                    // The flag is set before the call, so a failed report is not tried again.
                    viewReported = true
                    runCatching { repository.reportView(postId) }.onSuccess { views ->
                        _uiState.update { state ->
                            val current = state.post ?: return@update state
                            state.copy(post = current.copy(views = views))
                        }
                    }
                }
            } catch (error: PostUnavailableException) {
                _uiState.update {
                    it.copy(
                        post = null,
                        isCachedFrame = false,
                        isLoading = false,
                        unavailableMessage = error.message ?: "帖子不存在"
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = exception.message
                    )
                }
            }
        }
    }

    fun retryDetail() {
        // isLoading is raised before the reload so the UI shows progress; loadDetail then reads
        // the cache again before fetching.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        loadDetail()
    }

    fun toggleLike() {
        // Needs a loaded post. A second tap while isLiking is true is ignored, so only one toggle
        // request runs at a time.
        val post = _uiState.value.post ?: return
        if (_uiState.value.isLiking) return
        _uiState.update { it.copy(isLiking = true) }

        viewModelScope.launch {
            try {
                val liked = repository.toggleLike(post.id)
                _uiState.update { state ->
                    val current = state.post ?: return@update state
                    // The counter is moved by one locally, not read back from the server. For
                    // example, likes 5 with liked true gives 6; likes 0 with liked false gives -1,
                    // clamped to 0.
                    val delta = if (liked) 1 else -1
                    state.copy(
                        post = current.copy(
                            isLiked = liked,
                            likes = (current.likes + delta).coerceAtLeast(0)
                        ),
                        isLiking = false
                    )
                }
            } catch (exception: ApiException) {
                // Action failures reuse errorMessage, the same field used by a failed detail load.
                _uiState.update { it.copy(isLiking = false, errorMessage = exception.message) }
            }
        }
    }

    fun toggleFavorite() {
        val post = _uiState.value.post ?: return
        if (_uiState.value.isFavoriting) return
        _uiState.update { it.copy(isFavoriting = true) }

        viewModelScope.launch {
            try {
                val favorited = repository.toggleFavorite(post.id)
                _uiState.update { state ->
                    val current = state.post ?: return@update state
                    // Same counting rule as toggleLike: favorites 3 with favorited false becomes
                    // 2, and the result never goes below 0.
                    val delta = if (favorited) 1 else -1
                    state.copy(
                        post = current.copy(
                            isFavorited = favorited,
                            favorites = (current.favorites + delta).coerceAtLeast(0)
                        ),
                        isFavoriting = false
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update { it.copy(isFavoriting = false, errorMessage = exception.message) }
            }
        }
    }

    fun switchCommentSort(sort: String) {
        // Choosing the sort already in use does nothing, so no request is made.
        if (sort == _uiState.value.commentSort) return
        _uiState.update { it.copy(commentSort = sort) }
        loadComments(reset = true)
    }

    fun loadMoreComments() {
        val state = _uiState.value
        // Skipped while the first page or another extra page is loading, or when the server
        // reported no more pages.
        if (state.commentsLoading || state.isLoadingMoreComments || !state.commentsHasMore) return
        _uiState.update { it.copy(isLoadingMoreComments = true) }

        commentsJob = viewModelScope.launch {
            try {
                // This uses the sort captured when load-more was triggered; a sort chosen while the
                // request runs cancels it.
                val page = repository.loadComments(postId, nextCommentPage, state.commentSort)
                // The page number advances only on success, so after a failure the next load-more
                // asks for the same page again.
                nextCommentPage += 1
                _uiState.update {
                    it.copy(
                        comments = it.comments + page.comments,
                        commentsHasMore = page.hasMore,
                        isLoadingMoreComments = false,
                        commentsError = null
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update {
                    it.copy(
                        isLoadingMoreComments = false,
                        commentsError = exception.message
                    )
                }
            }
        }
    }

    private fun loadComments(reset: Boolean) {
        // A request still running for the previous sort is cancelled, so it can neither overwrite
        // nor append to this one's list.
        commentsJob?.cancel()
        _uiState.update {
            it.copy(
                commentsLoading = true,
                isLoadingMoreComments = false,
                commentsError = null,
                comments = if (reset) emptyList() else it.comments
            )
        }
        // Reset before launching so a load-more cannot ask for a page from the previous sort.
        nextCommentPage = 1
        commentsJob = viewModelScope.launch {
            try {
                // The sort is read when the coroutine runs, which picks up the value
                // switchCommentSort has just stored.
                val page = repository.loadComments(postId, 1, _uiState.value.commentSort)
                nextCommentPage = 2
                _uiState.update {
                    it.copy(
                        commentsLoading = false,
                        comments = page.comments,
                        commentsHasMore = page.hasMore,
                        commentsError = null
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update {
                    it.copy(
                        commentsLoading = false,
                        commentsError = exception.message
                    )
                }
            }
        }
    }

    fun retryComments() {
        loadComments(reset = true)
    }

    fun setReplyTarget(target: ReplyTarget?) {
        _uiState.update { it.copy(replyTarget = target) }
    }

    fun clearCommentError() {
        _uiState.update { it.copy(commentSubmitError = null) }
    }

    /** 发评;成功后递增 commentSubmitSuccessCount 通知 UI,并回调 onSuccess。 */
    fun submitComment(content: String, isAnonymous: Boolean, onSuccess: () -> Unit) {
        val trimmedContent = content.trim()
        // Blank input, or a submission already running, returns without touching the state, and
        // onSuccess is not called.
        if (trimmedContent.isEmpty() || _uiState.value.isSubmittingComment) return

        // The target is captured before the request, so changing the reply target while it runs
        // does not change where the new comment goes.
        val target = _uiState.value.replyTarget
        _uiState.update { it.copy(isSubmittingComment = true, commentSubmitError = null) }

        viewModelScope.launch {
            try {
                val request = CreateCommentRequest(
                    content = trimmedContent,
                    parentId = target?.parentId,
                    replyToCommentId = target?.replyToCommentId,
                    isAnonymous = isAnonymous
                )
                val createdComment = repository.createComment(postId, request)
                _uiState.update { state ->
                    val nextComments =
                        if (target == null) {
                            // A top-level comment is placed at the head of the list.
                            listOf(createdComment) + state.comments
                        } else {
                            // A reply is appended to the replies of the comment whose id equals
                            // parentId. If none matches, the list is unchanged but the post's
                            // comment count still goes up.
                            state.comments.map { comment ->
                                if (comment.id == target.parentId) {
                                    comment.copy(replies = comment.replies + createdComment)
                                } else {
                                    comment
                                }
                            }
                        }
                    state.copy(
                        post = state.post?.let { post -> post.copy(comments = post.comments + 1) },
                        comments = nextComments,
                        isSubmittingComment = false,
                        replyTarget = null,
                        commentSubmitSuccessCount = state.commentSubmitSuccessCount + 1
                    )
                }
                // onSuccess runs only after the state already holds the new comment and the
                // cleared reply target.
                onSuccess()
            } catch (exception: ApiException) {
                _uiState.update {
                    it.copy(isSubmittingComment = false, commentSubmitError = exception.message)
                }
            }
        }
    }

    fun showMessage(message: String) {
        _uiState.update { it.copy(transientMessage = message) }
    }

    /** 按需加载语音全文 + AI 概括;加载中时不重复请求。 */
    fun loadAudioText() {
        // A repeat call while the transcript is loading is ignored.
        if (_uiState.value.isLoadingAudioText) return
        _uiState.update { it.copy(isLoadingAudioText = true) }
        viewModelScope.launch {
            try {
                val resp = repository.audioTextWithSummary(postId)
                _uiState.update {
                    it.copy(
                        audioText = resp.text.ifBlank { "这条语音还没有转写结果。" },
                        audioSummary = resp.summary.takeIf { s -> s.isNotBlank() },
                        isLoadingAudioText = false
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update {
                    // Failures here go to transientMessage, not to errorMessage, so the detail
                    // error view is not triggered.
                    it.copy(isLoadingAudioText = false, transientMessage = exception.message)
                }
            }
        }
    }

    /** 清掉已加载的转写全文。 */
    fun clearAudioText() {
        // Only the transcript is cleared; audioSummary is kept.
        _uiState.update { it.copy(audioText = null) }
    }


    fun consumeMessage() {
        // Clears the one-shot message after the UI shows it; showMessage and the action failures
        // overwrite any message still unconsumed.
        _uiState.update { it.copy(transientMessage = null) }
    }

    fun deletePost(onDeleted: () -> Unit) {
        // The post stays in state after deletion; leaving the screen is up to onDeleted, which
        // runs only on success.
        val post = _uiState.value.post ?: return
        if (_uiState.value.isDeletingPost) return

        _uiState.update { it.copy(isDeletingPost = true) }
        viewModelScope.launch {
            try {
                repository.deletePost(post.id)
                // 帖子已删:通过回调通知外层
                _uiState.update {
                    it.copy(
                        isDeletingPost = false
                    )
                }
                onDeleted()
            } catch (exception: ApiException) {
                _uiState.update { it.copy(isDeletingPost = false, transientMessage = exception.message) }
            }
        }
    }

    /** 评论点赞:已赞取消、未赞点赞,乐观不做——接口返回后用权威 liked/likes 改写条目。 */
    fun toggleCommentLike(commentId: Int) {
        // busyCommentId is shared by comment like, delete and edit, so while any one comment is
        // busy, every comment action is ignored.
        if (_uiState.value.busyCommentId != null) return // 同一时间只处理一条
        _uiState.update { it.copy(busyCommentId = commentId) }
        viewModelScope.launch {
            try {
                // The server's liked flag and like count replace the local values outright, with
                // no local arithmetic.
                val result = repository.toggleCommentLike(commentId)
                _uiState.update { state ->
                    state.copy(
                        busyCommentId = null,
                        comments = state.comments.updateComment(commentId) {
                            it.copy(isLiked = result.liked, likes = result.likes)
                        }
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update { it.copy(busyCommentId = null, transientMessage = exception.message) }
            }
        }
    }

    /** 删评:请求成功后从本地列表移除,楼中楼整条一起带走。 */
    fun deleteComment(commentId: Int) {
        if (_uiState.value.busyCommentId != null) return
        _uiState.update { it.copy(busyCommentId = commentId) }
        viewModelScope.launch {
            try {
                repository.deleteComment(commentId)
                _uiState.update { state ->
                    val (remaining, removed) = state.comments.removeCommentTree(commentId)
                    state.copy(
                        busyCommentId = null,
                        comments = remaining,
                        post = state.post?.let { post ->
                            post.copy(comments = (post.comments - removed).coerceAtLeast(0))
                        },
                        transientMessage = "评论已删除"
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update { it.copy(busyCommentId = null, transientMessage = exception.message) }
            }
        }
    }

    /** 改评:请求成功后用回显的 content + editedAt 原地改写本地条目。 */
    fun editComment(commentId: Int, content: String) {
        val trimmed = content.trim()
        if (trimmed.isEmpty() || _uiState.value.busyCommentId != null) return
        _uiState.update { it.copy(busyCommentId = commentId) }
        viewModelScope.launch {
            try {
                val updated = repository.editComment(commentId, trimmed)
                _uiState.update { state ->
                    state.copy(
                        busyCommentId = null,
                        comments = state.comments.updateComment(commentId) {
                            it.copy(
                                content = updated.content.ifBlank { trimmed },
                                editedAt = updated.editedAt
                            )
                        },
                        transientMessage = "评论已更新"
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update { it.copy(busyCommentId = null, transientMessage = exception.message) }
            }
        }
    }
}
