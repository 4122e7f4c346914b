/*
 * Wraps the remote post API and a local cache of list and detail entries behind suspend methods.
 * Feed loads go through apiCall and then writeListCache, which keeps only posts with a cacheable
 * AI status and trims the cache to a size limit. Detail fetches fill blank fields from the cached
 * list entry before writing a detail entry. refreshFirstPage can also infer which cached list
 * posts were removed remotely, and removals found by fetchDetail or deletePost are emitted on
 * removedPostIds. Cache reads skip rows older than the expiration threshold, rows with a
 * non-cacheable AI status and payloads that fail to decode.
 */
package top.dalrato.app.data.repository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.core.util.parseServerTime
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.cache.CachePolicy
import top.dalrato.app.data.cache.PostCacheDao
import top.dalrato.app.data.cache.PostCacheEntity
import top.dalrato.app.data.model.AiReviewResponse
import top.dalrato.app.data.model.AudioTextResponse
import top.dalrato.app.data.model.Comment
import top.dalrato.app.data.model.CommentEditResponse
import top.dalrato.app.data.model.CommentLikeResponse
import top.dalrato.app.data.model.CommentPage
import top.dalrato.app.data.model.CreateCommentRequest
import top.dalrato.app.data.model.EditCommentRequest
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.PostVersionItem
import top.dalrato.app.data.model.RelatedPost

/**
 * 帖子仓储：封装 [PostApi] 并集成本地缓存。
 *
 * @param postApi 远端帖子 API
 * @param cacheDao 缓存 DAO
 * @param json 序列化器
 */
class PostRepository(
    private val postApi: PostApi,
    private val cacheDao: PostCacheDao,
    private val json: Json,
) {
    /**
     * The 16-slot buffer lets tryEmit succeed without suspending while collectors lag. With no
     * replay, IDs emitted while nobody collects are dropped.
     */
    private val _removedPostIds = MutableSharedFlow<Int>(extraBufferCapacity = 16)

    /** 帖子被发现不存在或被删除时发出其 ID。 */
    val removedPostIds: SharedFlow<Int> = _removedPostIds.asSharedFlow()

    /**
     * Only one pending signal fits in the buffer, so a second emit while a slow collector still
     * holds the first is dropped.
     */
    private val _publishedPost = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** 发布新帖成功后发出。 */
    val publishedSignal: SharedFlow<Unit> = _publishedPost.asSharedFlow()

    /** 发布成功后调用，通知订阅方。 */
    fun notifyPostPublished() {
        // The Boolean result of tryEmit is ignored, so a signal that does not fit the buffer is
        // lost silently.
        _publishedPost.tryEmit(Unit)
    }

    /**
     * 读取缓存的首页列表帖子（已过滤过期及 AI 状态不可缓存的条目）。
     */
    suspend fun readCachedFeed(): List<Post> {
        val now = System.currentTimeMillis()
        // All list rows are loaded, and staleness is then filtered in memory against this
        // threshold.
        val minEpoch = CachePolicy.expirationThreshold(now)
        val rows = cacheDao.listByKind(PostCacheEntity.KIND_LIST)
        // Rows are filtered before decoding, so any row that fails to decode is just dropped and
        // the list can be shorter than the cached row count.
        return rows
            .filter { it.cachedAtEpoch >= minEpoch && CachePolicy.isCacheableAiStatus(it.aiStatus) }
            .sortedByDescending { it.createdAtEpoch }
            .mapNotNull { decode(it) }
    }

    /**
     * 刷新首页第一页并更新缓存。
     *
     * @param sort `latest` 等排序
     * @param category 分类筛选（「全部」或 null 表示不筛选）
     * @param allowDeletionInference 是否推断远端已删帖
     * @return 服务端首屏结果与已从缓存移除的帖子 ID
     */
    suspend fun refreshFirstPage(
        sort: String,
        category: String?,
        allowDeletionInference: Boolean,
    ): FeedResult {
        // A blank category or ALL_CATEGORY is sent as null, which means no filter. Only page 1 is
        // fetched, with CachePolicy.PAGE_SIZE.
        val response = apiCall(json) {
            postApi.list(
                sort = sort,
                category = category?.takeIf { it.isNotBlank() && it != ALL_CATEGORY },
                tag = null,
                page = 1,
                pageSize = CachePolicy.PAGE_SIZE,
            )
        }
        // Without inference the cache is only added to, and old list rows stay until they expire
        // or are trimmed.
        if (!allowDeletionInference) {
            writeListCache(sort, category, page = 1, posts = response.posts)
            return FeedResult(posts = response.posts, hasMore = response.hasMore)
        }

        val cached = cacheDao.listByKind(PostCacheEntity.KIND_LIST)
        val serverIds = response.posts.map { it.id }.toSet()
        // Pinned and essence posts are left out of the time boundary because they can sit on page
        // 1 whatever their age, which would push the boundary too far back.
        val serverChrono = response.posts.filterNot { it.isPinned || it.isEssence }
        // This is null when page 1 is empty or holds only pinned or essence posts. It is 0 when
        // any createdAt fails to parse, because epochOf returns 0 and becomes the minimum. Both
        // cases turn off the boundary rule below.
        val oldestServer = serverChrono.minOfOrNull { epochOf(it.createdAt) }
        // Each row is decoded once. Rows that fail to decode map to null.
        val cachedPosts = cached.associate { it.postId to decode(it) }

        // 不在首屏中的缓存帖：落在首屏时间范围内，或缓存中为置顶/精华，视为已移除
        val removed = cached.filter { entity ->
            if (entity.postId in serverIds) {
                false
            } else {
                // Example: the oldest ordinary server post is at 1000. A cached post missing from
                // the page with createdAtEpoch 1500 should have appeared on page 1, so it counts
                // as removed. One at 900 is only older, and is kept.
                val withinBoundary = oldestServer != null &&
                    oldestServer > 0L &&
                    entity.createdAtEpoch >= oldestServer
                val post = cachedPosts[entity.postId]
                // A cached pinned or essence post that is missing from page 1 counts as removed
                // whatever its date, because such posts would show at the top.
                val pinnedOrEssence = post != null && (post.isPinned || post.isEssence)
                withinBoundary || pinnedOrEssence
            }
        }
        if (removed.isNotEmpty()) {
            // Inferred removals are deleted before the new page is written. Their IDs are returned
            // to the caller in removedIds.
            cacheDao.deletePosts(removed.map { it.postId })
        }

        // Cached posts older than the boundary are kept for display below the server page. When
        // the boundary is off, this list is empty.
        val olderKept = cached
            .filter { entity ->
                entity.postId !in serverIds &&
                    oldestServer != null &&
                    oldestServer > 0L &&
                    entity.createdAtEpoch < oldestServer
            }
            .filter { entity ->
                val post = cachedPosts[entity.postId]
                // Undecodable rows and pinned or essence posts are left out here as well.
                post != null && !post.isPinned && !post.isEssence
            }
            .sortedByDescending { it.createdAtEpoch }
            .mapNotNull { decode(it) }

        // Rewriting the server page refreshes cachedAtEpoch for those posts.
        writeListCache(sort, category, page = 1, posts = response.posts)

        // Server posts come first, and distinctBy keeps the first copy of each ID, so the server
        // version wins.
        val merged = dedupeById(response.posts + olderKept)
        return FeedResult(
            posts = merged,
            hasMore = response.hasMore,
            removedIds = removed.map { it.postId },
        )
    }

    /**
     * 加载指定页帖子并写入缓存。
     *
     * @param sort 排序
     * @param category 分类
     * @param page 页码
     */
    suspend fun loadPage(sort: String, category: String?, page: Int): FeedResult {
        val response = apiCall(json) {
            postApi.list(
                sort = sort,
                category = category?.takeIf { it.isNotBlank() && it != ALL_CATEGORY },
                tag = null,
                page = page,
                pageSize = CachePolicy.PAGE_SIZE,
            )
        }
        // Whether this page is stored is left to CachePolicy.shouldCacheList. No deletion
        // inference is done for later pages.
        writeListCache(sort, category, page, response.posts)
        return FeedResult(posts = response.posts, hasMore = response.hasMore)
    }

    /**
     * 读取缓存的帖子详情（含文本与媒体）；不存在、已过期或不可缓存时返回 null。
     */
    suspend fun readCachedDetail(postId: Int): Post? {
        // Only the detail row is read here. The list row for the same post is ignored.
        val entity = cacheDao.find(postId, PostCacheEntity.KIND_DETAIL) ?: return null
        val minEpoch = CachePolicy.expirationThreshold()
        // Stale rows are not deleted here. They are only skipped.
        if (entity.cachedAtEpoch < minEpoch || !CachePolicy.isCacheableAiStatus(entity.aiStatus)) {
            return null
        }
        return decode(entity)
    }

    /**
     * 拉取详情并更新详情缓存；若仍在首页列表中，合并列表内的媒体预览信息。
     * 帖子不存在时清理缓存并抛出 [PostUnavailableException]。
     */
    @Throws(ApiException::class, PostUnavailableException::class)
    suspend fun fetchDetail(postId: Int): Post {
        val detail = try {
            apiCall(json) { postApi.detail(postId) }
        } catch (e: ApiException) {
            // Only not-found errors clear the cache and emit the ID. Other API errors propagate
            // and leave the cache untouched.
            if (!e.isNotFound) throw e
            cacheDao.deletePost(postId)
            _removedPostIds.tryEmit(postId)
            throw PostUnavailableException(e.message)
        }
        return mergeDetailAndCache(detail)
    }

    /**
     * 合并详情与列表预览字段并按状态写入详情缓存。
     */
    private suspend fun mergeDetailAndCache(post: Post): Post {
        // The detail response can leave media, audio and author fields blank, so the cached list
        // copy supplies them.
        val listEntity = cacheDao.find(post.id, PostCacheEntity.KIND_LIST)
        val fromList = listEntity?.let { decode(it) }
        // Each field prefers the detail value and falls back to the list value. aiStatus has a
        // last fallback: for example, with a blank detail status and no list entry, an approved
        // post gets "passed" and an unapproved one gets "".
        val merged = post.copy(
            aiStatus = post.aiStatus.ifBlank { fromList?.aiStatus ?: if (post.isApproved) "passed" else "" },
            imagePreviews = post.imagePreviews.ifEmpty { fromList?.imagePreviews ?: emptyList() },
            videoPreviews = post.videoPreviews.ifEmpty { fromList?.videoPreviews ?: emptyList() },
            livePhotos = post.livePhotos.ifEmpty { fromList?.livePhotos ?: emptyList() },
            audioUrl = post.audioUrl ?: fromList?.audioUrl,
            audioDuration = post.audioDuration ?: fromList?.audioDuration,
            audioWaveform = post.audioWaveform.ifEmpty { fromList?.audioWaveform ?: emptyList() },
            authorRole = post.authorRole ?: fromList?.authorRole,
            authorSlug = post.authorSlug ?: fromList?.authorSlug,
            authorRemark = post.authorRemark ?: fromList?.authorRemark,
            ipRegion = post.ipRegion ?: fromList?.ipRegion,
        )
        // Unapproved, hidden or non-cacheable posts have their cached entries removed, but the
        // merged post is still returned to the caller.
        if (!merged.isApproved || merged.isHidden || !CachePolicy.isCacheableAiStatus(merged.aiStatus)) {
            cacheDao.deletePost(post.id)
            return merged
        }
        cacheDao.upsert(
            PostCacheEntity(
                postId = merged.id,
                kind = PostCacheEntity.KIND_DETAIL,
                payloadJson = json.encodeToString(Post.serializer(), merged),
                aiStatus = merged.aiStatus,
                createdAtEpoch = epochOf(merged.createdAt),
                cachedAtEpoch = System.currentTimeMillis(),
            ),
        )
        // The cache is trimmed after every detail write, so the total entry count is bounded.
        trimToLimit()
        return merged
    }

    /** 点赞 / 取消点赞，返回当前是否已点赞。 */
    suspend fun toggleLike(postId: Int): Boolean =
        apiCall(json) { postApi.like(postId) }.liked

    /** 收藏 / 取消收藏，返回当前是否已收藏。 */
    suspend fun toggleFavorite(postId: Int): Boolean =
        apiCall(json) { postApi.favorite(postId) }.favorited

    /** 上报浏览量并返回最新浏览量。 */
    suspend fun reportView(postId: Int): Int =
        apiCall(json) { postApi.view(postId) }.views

    /** 拉取 AI 审核结果。 */
    suspend fun fetchAiReview(postId: Int): AiReviewResponse =
        apiCall(json) { postApi.aiReview(postId) }

    /**
     * This passes straight through to the API, with a default of 20 comments per page.
     */
    suspend fun loadComments(
        postId: Int,
        page: Int,
        sort: String,
        pageSize: Int = 20,
    ): CommentPage =
        apiCall(json) { postApi.comments(postId, page, pageSize, sort) }

    suspend fun createComment(postId: Int, request: CreateCommentRequest): Comment =
        apiCall(json) { postApi.createComment(postId, request) }

    suspend fun toggleCommentLike(commentId: Int): CommentLikeResponse =
        apiCall(json) { postApi.likeComment(commentId) }

    /**
     * The response is discarded. Only completion matters to the caller.
     */
    suspend fun deleteComment(commentId: Int) {
        apiCall(json) { postApi.deleteComment(commentId) }
    }

    suspend fun editComment(commentId: Int, content: String): CommentEditResponse =
        apiCall(json) { postApi.editComment(commentId, EditCommentRequest(content)) }

    /** 删除帖子并清理本地缓存。 */
    suspend fun deletePost(postId: Int) {
        // The cache cleanup and removal signal happen only after the API call returns. If it
        // throws, neither runs.
        apiCall(json) { postApi.deletePost(postId) }
        cacheDao.deletePost(postId)
        _removedPostIds.tryEmit(postId)
    }

    /** 相关推荐。 */
    suspend fun loadRelated(postId: Int): List<RelatedPost> =
        apiCall(json) { postApi.related(postId) }.posts

    /** 关注作者的动态分页。 */
    suspend fun loadFollowingPage(page: Int): FeedResult {
        // The page size is fixed at 10. hasMore is inferred from a full page, so a final page of
        // exactly 10 costs one extra, empty fetch.
        val r = apiCall(json) { postApi.following(page, 10) }
        return FeedResult(posts = r.posts, hasMore = r.posts.size >= 10, followingCount = r.followedCount)
    }

    /** 分页加载 success 列表。 */
    suspend fun loadSuccessPage(page: Int): FeedResult {
        // Unlike the following feed, this uses the server's hasMore flag.
        val r = apiCall(json) { postApi.success(page, 10) }
        return FeedResult(posts = r.posts, hasMore = r.hasMore)
    }

    /** 随机一条帖子。 */
    suspend fun randomPost(): Post? =
        apiCall(json) { postApi.random() }.post

    /** 按 postId 拉取音频转文字。 */
    suspend fun audioText(postId: Int): String =
        apiCall(json) { postApi.audioText(postId) }.text

    /** 拉取音频转写 + AI 摘要。 */
    suspend fun audioTextWithSummary(postId: Int): AudioTextResponse =
        apiCall(json) { postApi.audioText(postId) }

    /** 帖子编辑历史。 */
    suspend fun loadVersions(postId: Int): List<PostVersionItem> =
        apiCall(json) { postApi.versions(postId) }.versions

    /** 按标签筛选分页（复用列表接口）。 */
    suspend fun loadTagPage(tag: String, page: Int): FeedResult {
        // Tag pages always sort by latest, ignore category and are never cached.
        val response = apiCall(json) {
            postApi.list(sort = "latest", category = null, tag = tag, page = page, pageSize = 10)
        }
        return FeedResult(posts = response.posts, hasMore = response.hasMore)
    }

    /** 移除单条帖子缓存。 */
    suspend fun evictPost(postId: Int) {
        cacheDao.deletePost(postId)
    }

    /** 清理过期缓存条目。 */
    suspend fun purgeExpired() {
        // Every row cached before the expiration threshold is deleted, not only the ones a read
        // would skip.
        cacheDao.deleteCachedBefore(CachePolicy.expirationThreshold())
    }

    /** 清空全部缓存。 */
    suspend fun clearAllCached() {
        cacheDao.clearAll()
    }

    /**
     * 将首页列表帖子写入缓存（由 [CachePolicy.shouldCacheList] 决定是否缓存）。
     */
    private suspend fun writeListCache(
        sort: String,
        category: String?,
        page: Int,
        posts: List<Post>,
    ) {
        // This returns before any encoding when the sort, category and page combination is not
        // cacheable.
        if (!CachePolicy.shouldCacheList(sort, category, page)) return
        val now = System.currentTimeMillis()
        val entities = posts
            .filter { CachePolicy.isCacheableAiStatus(it.aiStatus) }
            .map { post ->
                PostCacheEntity(
                    postId = post.id,
                    kind = PostCacheEntity.KIND_LIST,
                    payloadJson = json.encodeToString(Post.serializer(), post),
                    aiStatus = post.aiStatus,
                    createdAtEpoch = epochOf(post.createdAt),
                    cachedAtEpoch = now,
                )
            }
        // When no post qualifies, both the DAO write and the trim are skipped.
        if (entities.isEmpty()) return
        cacheDao.upsertAll(entities)
        trimToLimit()
    }

    private suspend fun trimToLimit() {
        // The DAO decides which rows count as beyond MAX_TOTAL_ENTRIES. An empty result means the
        // cache is within the limit.
        val overflowIds = cacheDao.idsBeyondLimit(CachePolicy.MAX_TOTAL_ENTRIES)
        if (overflowIds.isEmpty()) return
        cacheDao.deleteByPostIds(overflowIds)
    }

    /**
     * Decode errors are swallowed into null, so a malformed payload is skipped rather than failing
     * the read.
     */
    private fun decode(entity: PostCacheEntity): Post? =
        runCatching { json.decodeFromString(Post.serializer(), entity.payloadJson) }.getOrNull()

    /** 解析服务端时间为毫秒 epoch；失败返回 0。 */
    private fun epochOf(createdAt: String): Long =
        parseServerTime(createdAt)?.toEpochMilli() ?: 0L

    /**
     * The first occurrence of each ID is kept, so the order of the input sets precedence.
     */
    private fun dedupeById(posts: List<Post>): List<Post> =
        posts.distinctBy { it.id }

    /**
     * CATEGORIES begins with ALL_CATEGORY, which refreshFirstPage and loadPage translate into no
     * category filter.
     */
    companion object {
        /** 首页分类选项。 */
        val CATEGORIES: List<String> = listOf(
            ALL_CATEGORY, "表白", "吐槽", "寻人", "校园", "学习", "问答", "其他",
        )

        const val ALL_CATEGORY: String = "全部"
    }
}
