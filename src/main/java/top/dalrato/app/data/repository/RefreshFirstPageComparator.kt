package top.dalrato.app.data.repository

import top.dalrato.app.data.cache.PostCacheEntity

/**
 * 按 createdAtEpoch 倒序排列缓存帖子。
 */
private class RefreshFirstPageComparator : Comparator<PostCacheEntity> {
    override fun compare(a: PostCacheEntity, b: PostCacheEntity): Int =
        compareValues(b.createdAtEpoch, a.createdAtEpoch)
}
