/*
 * Immutable snapshot of a user profile screen: profile data, posts filtered by category, loading
 * flags, follow and block status, and sticker lookup.
 */
package top.dalrato.app.ui.profile

import java.time.LocalDate
import top.dalrato.app.data.model.ActivityLevel
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.ProfileUser
import top.dalrato.app.data.model.Sticker

/**
 * Defaults describe a screen before its first load, with both loading flags true and hasMore true.
 */
data class UserProfileUiState(
    val userId: Int = 0,
    val user: ProfileUser? = null,
    val activityLevel: ActivityLevel? = null,
    val followerCount: Int = 0,
    val followingCount: Int = 0,
    val recentCheckIns: Set<LocalDate> = emptySet(),

    val posts: List<Post> = emptyList(),
    val category: String = ALL_CATEGORY,

    val isLoading: Boolean = true,
    val isLoadingPosts: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val errorMessage: String? = null,

    val followState: FollowUiState = FollowUiState.Unknown,
    val isFollowBusy: Boolean = false,

    val isBlocked: Boolean = false,
    val isBlockBusy: Boolean = false,

    /** 是否展示“在线”小绿点。 */
    val isOnline: Boolean = false,

    val toastMessage: String? = null,

    /** 贴纸目录（id → Sticker）。 */
    val stickers: Map<Int, Sticker> = emptyMap(),
) {
    /**
     * Derived only from followState, so it stays false while the state is still Unknown.
     */
    val isSelf get() = followState == FollowUiState.Self

    companion object {
        /**
         * Default value of category, also the first entry of CATEGORIES.
         */
        const val ALL_CATEGORY = "全部"
        val CATEGORIES = listOf(ALL_CATEGORY, "表白", "吐槽", "寻人", "校园", "学习", "问答", "其他")
    }
}
