/*
 * Immutable snapshot of the feed screen's state, combining the post list and its loading, paging
 * and error flags with banners, announcements, check-in data and stickers, from which isEmpty
 * works out the empty view.
 */
package top.dalrato.app.ui.feed

import top.dalrato.app.data.model.Announcement
import top.dalrato.app.data.model.Banner
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.Sticker

/**
 * Defaults describe the first load: isInitialLoading and hasMore start true, so isEmpty stays
 * false until that load finishes.
 */
data class FeedUiState(
    val sort: String = SORT_LATEST,
    val category: String = "全部",
    val posts: List<Post> = emptyList(),
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val errorMessage: String? = null,
    val banners: List<Banner> = emptyList(),
    val announcement: Announcement? = null,
    val announcementBarVisible: Boolean = true,
    /** 待展示的弹窗公告 */
    val popupAnnouncement: Announcement? = null,
    val checkInStreak: Int = 0,
    val checkedInToday: Boolean = false,
    val stickers: Map<Int, Sticker> = emptyMap(),
    val followingCount: Int = 0
) {
    /** 初始加载完、没帖子、也没报错 → 显示空态 */
    val isEmpty: Boolean get() = !isInitialLoading && posts.isEmpty() && errorMessage == null

    companion object {
        /**
         * The sort field defaults to this value; these two constants are the only sort values
         * named here.
         */
        const val SORT_LATEST = "latest"
        const val SORT_HOT = "hot"
    }
}
