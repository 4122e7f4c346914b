/*
 * Holds one post_cache row: a stored JSON payload with its AI status and two epoch timestamps, of
 * which the DAO orders and prunes by cachedAtEpoch.
 */
package top.dalrato.app.data.cache

import androidx.room.Entity

/**
 * 文章详情与列表条目的本地缓存，按 (postId, kind) 区分。
 *
 * - kind = "detail"：文章详情；
 * - kind = "list"：列表条目。
 */
@Entity(
    tableName = "post_cache",
    primaryKeys = ["postId", "kind"],
)
data class PostCacheEntity(
    val postId: Int,
    val kind: String,
    val payloadJson: String,
    val aiStatus: String,
    val createdAtEpoch: Long,
    val cachedAtEpoch: Long,
) {
    companion object {
        const val KIND_DETAIL = "detail"
        const val KIND_LIST = "list"
    }
}
