package top.dalrato.app.ui.publish

import android.net.Uri
import top.dalrato.app.data.model.Sticker

/** 发布页 UI 状态。 */
data class PublishUiState(
    val content: String = "",
    val category: String = DEFAULT_CATEGORY,
    /** 分类列表,默认为 [DEFAULT_CATEGORIES] */
    val categories: List<String> = DEFAULT_CATEGORIES,
    val tags: String = "",
    /** 标签推荐池,默认为空 */
    val quickTags: List<String> = emptyList(),
    val isAnonymous: Boolean = false,
    /** 发帖权限开关;false 时不可提交 */
    val postEnabled: Boolean = true,
    val phase: PublishPhase = PublishPhase.Editing,
    val errorMessage: String? = null,
    /** 是否已从本地草稿恢复 */
    val draftRestored: Boolean = false,
    /** 当前用户的贴图 */
    val stickers: List<Sticker> = emptyList(),
    /** 已关联图片(最多 [MAX_IMAGES] 张)。[PendingImage.url] 非空即已上传。 */
    val images: List<PendingImage> = emptyList(),
    /** 语音的本地 Uri(null = 未选择) */
    val audioUri: Uri? = null,
    /** 语音上传成功后的 URL(null = 未上传/未选择) */
    val audioUrl: String? = null,
    /** 语音时长 */
    val audioDuration: Int? = null,
    /** 语音波形样本 */
    val audioWaveform: List<Int> = emptyList(),
    /** 语音上传中;true 时不可提交 */
    val isUploadingAudio: Boolean = false,
    /** 视频的本地 Uri(null = 未选择) */
    val videoUri: Uri? = null,
    /** 视频上传成功后的 URL(null = 未上传) */
    val videoUrl: String? = null,
    /** 视频封面 URL(null = 无封面) */
    val videoPreviewUrl: String? = null,
    /** 视频上传中;true 时不可提交 */
    val isUploadingVideo: Boolean = false,
    /** Live Photo 静态图 URL */
    val livePhotoImageUrl: String? = null,
    /** Live Photo 静态图预览 */
    val livePhotoImagePreview: String? = null,
    /** Live Photo 动态视频 URL */
    val livePhotoVideoUrl: String? = null,
    /** Live Photo 上传中;true 时不可提交 */
    val isUploadingLivePhoto: Boolean = false,
) {
    companion object {
        /**
         * Inclusive lower bound for the trimmed length in canSubmit, so exactly 10 characters can
         * be submitted.
         */
        const val MIN_LENGTH = 10

        /** 内容最大长度(字符数) */
        const val MAX_LENGTH = 500

        /** 输入上限 */
        const val MAX_INPUT_LIMIT = 600

        /** 图片上限 */
        const val MAX_IMAGES = 3

        /** 默认分类 */
        const val DEFAULT_CATEGORY = "表白"

        /** 固定分类(7 个,顺序固定):表白 / 吐槽 / 寻人 / 校园 / 学习 / 问答 / 其他 */
        val DEFAULT_CATEGORIES: List<String> =
            listOf("表白", "吐槽", "寻人", "校园", "学习", "问答", "其他")
    }

    /** 去首尾空白后的字符数(提交校验口径) */
    val length: Int get() = content.trim().length

    /** 是否有图片仍在上传(任一 [PendingImage.isUploading]) */
    val isUploadingImages: Boolean get() = images.any { it.isUploading }

    /**
     * 是否有"选过但上传失败"的图片 = 非上传中且 [PendingImage.url] 空。
     * 有此类图片时不可提交。
     */
    val hasFailedImage: Boolean get() = images.any { !it.isUploading && it.url.isNullOrBlank() }

    /**
     * 是否可提交。条件:发帖权限开 + 字数 [10,500] + Editing 阶段 + 无图片/语音/视频/Live Photo 上传中
     * + 无"选过但失败"的图。
     */
    val canSubmit: Boolean
        get() = postEnabled &&
            length in MIN_LENGTH..MAX_LENGTH &&
            phase is PublishPhase.Editing &&
            !isUploadingImages && !hasFailedImage && !isUploadingAudio && !isUploadingVideo &&
            !isUploadingLivePhoto

    /** 字数提示文案;空 / 达标时返回 null(不显示提示) */
    val lengthHint: String?
        get() = when {
            // Checked before the length branches: blank content trims to length 0 and would
            // otherwise show the minimum-length hint on an empty editor. canSubmit is still false
            // in this case.
            content.isBlank() -> null
            // Counts the trimmed length, so "  abc  " counts as 3 and shows this hint. Length is
            // in UTF-16 chars, so an emoji may count as 2.
            length < MIN_LENGTH -> "内容至少${MIN_LENGTH}个字"
            // The bounds match canSubmit's inclusive range: 500 shows no hint, while 501 shows
            // this hint and blocks submitting.
            length > MAX_LENGTH -> "内容最多${MAX_LENGTH}个字"
            else -> null
        }
}
