package top.dalrato.app.data.repository

import top.dalrato.app.data.model.Post

/** 一页帖子 + 是否还有下一页。 */
data class FeedResult(
    val posts: List<Post>,
    val hasMore: Boolean,
    // 服务端下架（含删除）的帖子 id。
    val removedIds: List<Int> = emptyList(),
    // 关注数，未提供时为 -1。
    val followingCount: Int = -1,
)
