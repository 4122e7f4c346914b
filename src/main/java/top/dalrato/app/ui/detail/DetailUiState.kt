package top.dalrato.app.ui.detail

import top.dalrato.app.data.model.Comment
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.RelatedPost
import top.dalrato.app.data.model.Sticker

/** Immutable screen state for the post detail page. */
data class DetailUiState(
    val post: Post? = null,
    /** True when [post] came from a local cache and is still awaiting
     *  network confirmation. */
    val isCachedFrame: Boolean = false,
    val isLoading: Boolean = true,
    val unavailableMessage: String? = null,
    val errorMessage: String? = null,
    val isLiking: Boolean = false,
    val isFavoriting: Boolean = false,
    // Comments (paginated).
    val comments: List<Comment> = emptyList(),
    val commentSort: String = SORT_HOT,
    val commentsLoading: Boolean = true,
    val commentsHasMore: Boolean = false,
    val commentsError: String? = null,
    val isLoadingMoreComments: Boolean = false,
    /** When non-null, the composer is in "reply to comment" mode. */
    val replyTarget: ReplyTarget? = null,
    val isSubmittingComment: Boolean = false,
    val commentSubmitError: String? = null,
    /** Incremented each time a comment was successfully posted. */
    val commentSubmitSuccessCount: Int = 0,
    /** Sticker dictionary keyed by id. */
    val stickers: Map<Int, Sticker> = emptyMap(),
    val stickerList: List<Sticker> = emptyList(),
    val transientMessage: String? = null,
    /** True while a post-deletion is in flight. */
    val isDeletingPost: Boolean = false,
    /** Id of the comment currently performing a delete or edit API call. */
    val busyCommentId: Int? = null,
    /** Post-deletion window in minutes; null when unknown. */
    val postDeleteMinutes: Int? = null,
    /** Comment-deletion window in minutes; null when unknown. */
    val commentDeleteMinutes: Int? = null,
    /** Comment-edit window in minutes; null when unknown. */
    val commentEditMinutes: Int? = null,
    /** Related posts; empty when there are none. */
    val related: List<RelatedPost> = emptyList(),
    /** Transcript text of the audio; null until loaded. */
    val audioText: String? = null,
    /** Summary of the audio; null when unavailable. */
    val audioSummary: String? = null,
    /** True while the transcript fetch is in flight. */
    val isLoadingAudioText: Boolean = false,
) {
    /**
     * commentSort is a plain String, so these constants name its sort values instead of an enum
     * type; comparing against them avoids typos in string literals.
     */
    companion object {
        /**
         * Default for commentSort, so a freshly constructed state starts in the "hot" order before
         * any user choice.
         */
        const val SORT_HOT = "hot"
        /**
         * The other sort value for commentSort; the comment list fields carry no sort of their
         * own, so they follow whichever value is set here.
         */
        const val SORT_NEWEST = "newest"
    }
}
