/*
 * Provides the suspend functions behind the publishing flow: creating a post, polling its AI
 * review, reading tags, and keeping one draft both locally through DraftDao and remotely through
 * DraftApi. Each network call runs inside apiCall with the shared Json instance and yields the
 * decoded response body. Local draft calls go straight to the DAO without apiCall. Optional text
 * and list inputs are turned into null when blank or empty before a request is built.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.DraftApi
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.api.TagApi
import top.dalrato.app.data.cache.DraftDao
import top.dalrato.app.data.cache.DraftEntity
import top.dalrato.app.data.model.AiReviewResponse
import top.dalrato.app.data.model.CloudDraft
import top.dalrato.app.data.model.CloudDraftRequest
import top.dalrato.app.data.model.CreatePostRequest
import top.dalrato.app.data.model.LivePhoto
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.TagItem

class PublishRepository(
    private val postApi: PostApi,
    private val draftApi: DraftApi,
    private val tagApi: TagApi,
    private val draftDao: DraftDao,
    private val json: Json,
) {
    suspend fun publish(
        content: String,
        category: String,
        tags: String?,
        isAnonymous: Boolean,
        images: List<String> = emptyList(),
        imagePreviews: List<String> = emptyList(),
        videos: List<String> = emptyList(),
        videoPreviews: List<String> = emptyList(),
        livePhotos: List<LivePhoto> = emptyList(),
        audioUrl: String? = null,
        audioDuration: Int? = null,
        audioWaveform: List<Int>? = null,
    ): Post = apiCall(json) {
        // Each empty list and blank string becomes null here; for example tags = "  " sends tags =
        // null. audioDuration passes through unchanged even when audioUrl was blanked to null.
        postApi.createPost(
            CreatePostRequest(
                content = content,
                isAnonymous = isAnonymous,
                category = category,
                tags = tags?.takeIf { it.isNotBlank() },
                images = images.takeIf { it.isNotEmpty() },
                imagePreviews = imagePreviews.takeIf { it.isNotEmpty() },
                videos = videos.takeIf { it.isNotEmpty() },
                videoPreviews = videoPreviews.takeIf { it.isNotEmpty() },
                livePhotos = livePhotos.takeIf { it.isNotEmpty() },
                audioUrl = audioUrl?.takeIf { it.isNotBlank() },
                audioDuration = audioDuration,
                audioWaveform = audioWaveform?.takeIf { it.isNotEmpty() },
            ),
        )
    }

    // 发帖后查询 AI 审核结果。
    suspend fun pollAiReview(postId: Int): AiReviewResponse = apiCall(json) {
        postApi.aiReview(postId)
    }

    /**
     * The limit goes to the tag endpoint unchanged; callers that omit it get 12.
     */
    suspend fun hotTags(limit: Int = 12): List<TagItem> = apiCall(json) {
        tagApi.tags(limit)
    }

    // --- 本地草稿 ---
    suspend fun loadDraft(): DraftEntity? = draftDao.get()

    suspend fun saveDraft(content: String, category: String, tags: String, isAnonymous: Boolean) {
        // updatedAtEpoch is wall-clock milliseconds taken at save time, not a value passed in by
        // the caller.
        draftDao.save(
            DraftEntity(
                content = content,
                category = category,
                tags = tags,
                isAnonymous = isAnonymous,
                updatedAtEpoch = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun clearDraft() = draftDao.clear()

    // --- 云端草稿 ---

    // 取云端草稿列表的第一条，无草稿时返回 null。
    suspend fun fetchLatestCloudDraft(): CloudDraft? = apiCall(json) { draftApi.drafts() }
        .drafts.firstOrNull()

    // 保存云端草稿；draftId 非正时不传，返回服务端草稿 id（缺失时回退到传入 id 或 0）。
    suspend fun saveCloudDraft(
        cloudDraftId: Int?,
        content: String,
        category: String,
        tags: String,
        isAnonymous: Boolean,
    ): Int {
        val response = apiCall(json) {
            // category and isAnonymous are always sent. A blank content or tags string, or an id
            // of 0 or below, is sent as null.
            draftApi.save(
                CloudDraftRequest(
                    id = cloudDraftId?.takeIf { it > 0 },
                    content = content.takeIf { it.isNotBlank() },
                    isAnonymous = isAnonymous,
                    category = category,
                    tags = tags.takeIf { it.isNotBlank() },
                ),
            )
        }
        // The fallback returns the caller's id as given, so cloudDraftId = -3 returns -3 even
        // though it was not sent. With null it returns 0, and with 5 it returns 5.
        return response.draft?.id ?: (cloudDraftId ?: 0)
    }

    // 删除云端草稿；id 非正时跳过，失败时忽略错误。
    suspend fun deleteCloudDraft(cloudDraftId: Int) {
        if (cloudDraftId <= 0) return
        // runCatching drops the result and any exception, so callers cannot tell whether the
        // delete succeeded.
        runCatching { apiCall(json) { draftApi.delete(cloudDraftId) } }
    }
}
