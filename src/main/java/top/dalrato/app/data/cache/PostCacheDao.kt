/*
 * Declares Room queries over post_cache rows, which are keyed by postId plus a kind string and
 * ordered newest-first by cachedAtEpoch.
 */
package top.dalrato.app.data.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PostCacheDao {
    @Upsert suspend fun upsert(entity: PostCacheEntity)
    @Upsert suspend fun upsertAll(entities: List<PostCacheEntity>)

    /**
     * Newest entries come first, and a kind with no rows gives an empty list.
     */
    @Query("SELECT * FROM post_cache WHERE kind = :kind ORDER BY cachedAtEpoch DESC")
    suspend fun listByKind(kind: String): List<PostCacheEntity>

    @Query("SELECT * FROM post_cache WHERE postId = :postId AND kind = :kind LIMIT 1")
    suspend fun find(postId: Int, kind: String): PostCacheEntity?

    @Query("SELECT postId FROM post_cache ORDER BY cachedAtEpoch DESC LIMIT -1 OFFSET :keep")
    suspend fun idsBeyondLimit(keep: Int): List<Int>

    @Query("DELETE FROM post_cache WHERE postId IN (:postIds)")
    suspend fun deletePosts(postIds: List<Int>)

    @Query("DELETE FROM post_cache WHERE postId IN (:postIds)")
    suspend fun deleteByPostIds(postIds: List<Int>)

    /**
     * Removes entries cached strictly before the threshold. An entry cached exactly at
     * thresholdEpoch stays.
     */
    @Query("DELETE FROM post_cache WHERE cachedAtEpoch < :thresholdEpoch")
    suspend fun deleteCachedBefore(thresholdEpoch: Long)

    @Query("DELETE FROM post_cache WHERE postId = :postId")
    suspend fun deletePost(postId: Int)

    /**
     * Counts rows of every kind together.
     */
    @Query("SELECT COUNT(*) FROM post_cache") suspend fun count(): Int

    @Query("DELETE FROM post_cache") suspend fun clearAll()
}
