/*
 * Backs the publish screen. It keeps one PublishUiState in a StateFlow and changes it with
 * copy-based updates from user edits, background uploads, draft saving and review polling. At
 * construction it loads site config, restores a local or cloud draft, and fetches stickers and
 * quick tags, each in its own coroutine whose failure is swallowed. Each edit to content,
 * category, tags or anonymity schedules a debounced local draft save, and for logged-in users a
 * cloud draft save whose id is kept in cloudDraftId. Images, one audio, one video and a live photo
 * pair are each read and uploaded on the IO dispatcher, and a finished upload writes back only if
 * the same item is still selected. submit sends the uploaded urls, clears the drafts, then turns
 * the returned review status into a phase or polls until a final status or a timeout.
 */
package top.dalrato.app.ui.publish

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.LivePhoto
import top.dalrato.app.data.model.SiteConfig
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.PublishRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.data.upload.AudioUploader
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.data.upload.ImageUploader
import top.dalrato.app.data.upload.VideoUploader

/**
 * The uploaders and the reader are nullable, and each media entry point checks the ones it needs
 * before touching state. isLoggedIn gates every cloud draft call. onPublished runs only when a
 * status of "passed" is seen, either from submit or from polling.
 */
class PublishViewModel(
    private val publishRepository: PublishRepository,
    private val configRepository: ConfigRepository,
    private val stickerRepository: StickerRepository,
    private val imageUploader: ImageUploader?,
    private val imageBytesReader: ImageBytesReader?,
    private val audioUploader: AudioUploader?,
    private val videoUploader: VideoUploader?,
    private val isLoggedIn: Boolean = false,
    private val onPublished: () -> Unit = {},
) : ViewModel() {

    // All writers go through update with copy, so coroutines that finish at the same time each
    // apply their change to the latest value rather than to a stale read.
    private val _uiState = MutableStateFlow(PublishUiState())
    val uiState: StateFlow<PublishUiState> = _uiState.asStateFlow()

    // Starts at 1 and goes up once per added uri. Removing, retrying and writing back an upload
    // all find an image by this id, so an id must not repeat within one ViewModel.
    private var nextImageId = 1L
    // Holds the pending debounced draft save, so the next edit, submit or onCleared can cancel it.
    private var draftJob: Job? = null
    // The running review poll, cancelled by backToEditing and onCleared.
    private var pollJob: Job? = null
    // 服务端草稿 id（0 表示尚无），云端保存后取服务端返回的 id。
    private var cloudDraftId = 0
    // 实况图两半各自最近一次选中的 Uri（移除后为 null）；只有它的上传结果写回状态。
    private var livePhotoImageUri: Uri? = null
    private var livePhotoVideoUri: Uri? = null

    // loadConfig applies any cached config synchronously, before the coroutines started by the
    // other three calls run.
    init {
        loadConfig()
        restoreDraft()
        loadStickers()
        loadQuickTags()
    }

    private fun loadStickers() {
        viewModelScope.launch {
            // On failure the sticker list stays as it was, and no error is shown.
            runCatching { stickerRepository.stickers() }.onSuccess { stickers ->
                _uiState.update { it.copy(stickers = stickers) }
            }
        }
    }

    /**
     * 快捷标签取自热门标签名称（去空白、去重）。
     * 拉取失败或全空时保持原有值，不影响发布。
     */
    private fun loadQuickTags() {
        viewModelScope.launch {
            runCatching { publishRepository.hotTags(limit = QUICK_TAGS_LIMIT) }
                .onSuccess { tags ->
                    val names = tags.map { it.name.trim() }.filter { it.isNotEmpty() }.distinct()
                    if (names.isNotEmpty()) {
                        _uiState.update { it.copy(quickTags = names) }
                    }
                }
        }
    }

    private fun loadConfig() {
        // A cached config is applied at once, so categories and postEnabled are set before the
        // network refresh. If the refresh fails, these values (or the PublishUiState defaults)
        // stay.
        val cached = configRepository.cachedConfig()
        if (cached != null) applyConfig(cached)
        viewModelScope.launch {
            // A failed or null refresh returns quietly and leaves the cached config in effect.
            val config = runCatching { configRepository.refreshConfig() }.getOrNull() ?: return@launch
            applyConfig(config)
        }
    }

    private fun applyConfig(config: SiteConfig) {
        // Example: options [" News ", "", "News", "Life"] give ["News", "Life"]. An empty result
        // falls back to DEFAULT_CATEGORIES, so the list is never empty and first() below has an
        // element.
        val categories = config.categoryOptions
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?: PublishUiState.DEFAULT_CATEGORIES

        // The current category is kept only if it is still an option; otherwise it becomes the
        // first option. A refresh that lands after restoreDraft can therefore replace a restored
        // category that is not in the list.
        _uiState.update { state ->
            state.copy(
                categories = categories,
                category = state.category.takeIf { it in categories } ?: categories.first(),
                postEnabled = config.postEnabled,
            )
        }
    }

    // The local draft wins. The cloud draft is tried only when the local one is missing,
    // unreadable, or blank in both content and tags, and only for logged-in users.
    private fun restoreDraft() {
        viewModelScope.launch {
            val local = runCatching { publishRepository.loadDraft() }.getOrNull()
            // A draft whose content and tags are both whitespace counts as empty and is not
            // restored.
            if (local != null && (local.content.isNotBlank() || local.tags.isNotBlank())) {
                _uiState.update {
                    it.copy(
                        content = local.content,
                        category = local.category?.takeIf { c -> c.isNotBlank() } ?: PublishUiState.DEFAULT_CATEGORY,
                        tags = local.tags,
                        isAnonymous = local.isAnonymous,
                        draftRestored = true,
                    )
                }
                // 已登录时沿用云端最近一条草稿的 id，之后的云端保存覆盖它，发布成功后删除它。
                if (isLoggedIn) {
                    // Only the cloud draft's id is taken here; its content is neither compared
                    // with nor merged into the local draft. On failure cloudDraftId stays 0.
                    runCatching { publishRepository.fetchLatestCloudDraft() }.getOrNull()
                        ?.let { cloudDraftId = it.id }
                }
                return@launch
            }
            // 本地没有草稿：已登录时回退到服务端最近一条草稿。
            if (!isLoggedIn) return@launch
            val remote = runCatching { publishRepository.fetchLatestCloudDraft() }.getOrNull()
                ?: return@launch
            // Cloud content and tags can be null. A draft with both null or blank is ignored, and
            // cloudDraftId stays 0.
            if (remote.content.isNullOrBlank() && remote.tags.isNullOrBlank()) return@launch
            // cloudDraftId is set from the latest cloud draft whichever draft is restored, so the
            // next cloud save updates that draft rather than creating another.
            cloudDraftId = remote.id
            // Null cloud content and tags become empty strings in state.
            _uiState.update {
                it.copy(
                    content = remote.content ?: "",
                    category = remote.category?.takeIf { c -> c.isNotBlank() } ?: PublishUiState.DEFAULT_CATEGORY,
                    tags = remote.tags ?: "",
                    isAnonymous = remote.isAnonymous,
                    draftRestored = true,
                )
            }
        }
    }

    fun onContentChange(value: String) {
        // Over-long input is rejected whole, not trimmed: a paste that would pass the limit leaves
        // content unchanged and schedules no save.
        if (value.length > PublishUiState.MAX_INPUT_LIMIT) return
        // Any content edit also clears a shown error.
        _uiState.update { it.copy(content = value, errorMessage = null) }
        scheduleDraftSave()
    }

    fun onCategoryChange(category: String) {
        // The value is not checked against the categories list.
        _uiState.update { it.copy(category = category) }
        scheduleDraftSave()
    }

    fun onTagsChange(value: String) {
        // Same whole-value rule as content, with the 200-character tag limit.
        if (value.length > TAGS_MAX_LENGTH) return
        _uiState.update { it.copy(tags = value) }
        scheduleDraftSave()
    }

    fun onAnonymousChange(value: Boolean) {
        _uiState.update { it.copy(isAnonymous = value) }
        scheduleDraftSave()
    }

    fun dismissDraftRestored() {
        _uiState.update { it.copy(draftRestored = false) }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    // ── Images ────────────────────────────────────────────────────────

    fun addImages(uris: List<Uri>) {
        // Copied to locals so the launched coroutines capture values already checked as non-null.
        val uploader = imageUploader
        val reader = imageBytesReader
        if (uploader == null || reader == null) {
            _uiState.update { it.copy(errorMessage = "当前设备不支持图片上传") }
            return
        }
        // Example: with a limit of 3 and one image already held, remaining is 2. From five picked
        // uris, only the first two are added; the rest are dropped without a message.
        val remaining = PublishUiState.MAX_IMAGES - _uiState.value.images.size
        if (remaining <= 0) {
            _uiState.update { it.copy(errorMessage = "最多上传 3 张图片") }
            return
        }
        uris.take(remaining).forEach { uri ->
            val pending = PendingImage(id = nextImageId++, uri = uri)
            _uiState.update { it.copy(images = it.images + pending) }
            viewModelScope.launch {
                // Reading is passed as a lambda so retryImage can supply its own source through
                // the same upload path.
                uploadImage(pending.id, uploader) {
                    withContext(Dispatchers.IO) { readAddedImage(reader, uri) }
                }
            }
        }
    }

    // Shared by addImages and retryImage: it reads the file, uploads it on IO, and writes the
    // outcome to the image with this id.
    private suspend fun uploadImage(
        id: Long,
        uploader: ImageUploader,
        readFile: suspend () -> ImageFile,
    ) {
        try {
            // A read failure lands in the same catch as an upload failure.
            val file = readFile()
            val result = withContext(Dispatchers.IO) { uploadAddedImage(uploader, file) }
            // If the image was removed meanwhile, no entry matches the id and the result is
            // dropped.
            updateImage(id) {
                it.copy(
                    url = result.url,
                    previewUrl = result.previewUrl ?: result.url,
                    isUploading = false,
                    error = null,
                )
            }
        } catch (e: Exception) {
            // Uses the exception message, or fallback text when there is none. isUploading becomes
            // false on both paths, so retryImage accepts the image again.
            updateImage(id) {
                it.copy(isUploading = false, error = e.message ?: "图片上传失败")
            }
        }
    }

    fun removeImage(id: Long) {
        // Only removes the entry from state. An upload still running for this id finishes, then
        // finds nothing to update.
        _uiState.update { state -> state.copy(images = state.images.filterNot { it.id == id }) }
    }

    fun retryImage(id: Long) {
        val uploader = imageUploader ?: return
        val reader = imageBytesReader ?: return
        // The PendingImage captured now is what readRetriedImage receives.
        val image = _uiState.value.images.find { it.id == id } ?: return
        // Prevents two uploads of the same id at once.
        if (image.isUploading) return
        // Marks the image as uploading before launching, so a second tap sees isUploading and
        // returns.
        updateImage(id) { it.copy(isUploading = true, error = null) }
        viewModelScope.launch {
            uploadImage(id, uploader) {
                withContext(Dispatchers.IO) { readRetriedImage(reader, image) }
            }
        }
    }

    // Rewrites only the matching entry and keeps the others and their order; with no match the
    // list is unchanged.
    private fun updateImage(id: Long, transform: (PendingImage) -> PendingImage) {
        _uiState.update { state ->
            state.copy(
                images = state.images.map { image ->
                    if (image.id == id) transform(image) else image
                },
            )
        }
    }

    // ── Audio（单段，上传后持 url，submit 时传给 audioUrl）────

    fun setAudio(uri: Uri) {
        val uploader = audioUploader
        // Reading a picked audio uri also goes through imageBytesReader, so both dependencies must
        // be present.
        val reader = imageBytesReader
        if (uploader == null || reader == null) {
            _uiState.update { it.copy(errorMessage = "当前设备不支持语音上传") }
            return
        }
        // Clears the previous url, duration and waveform, so values from an earlier audio are not
        // kept while the new one uploads.
        _uiState.update {
            it.copy(
                audioUri = uri,
                audioUrl = null,
                audioDuration = null,
                audioWaveform = emptyList(),
                isUploadingAudio = true,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { readAudioFile(reader, uri) }
                val result = withContext(Dispatchers.IO) { uploadAudioFile(uploader, file) }
                // A result for audio that was removed or replaced meanwhile is dropped.
                _uiState.update {
                    // Compares the upload's uri with the current one. removeAudio sets it to null
                    // and a new pick changes it, so only the latest selection writes its result.
                    if (it.audioUri != uri) it else it.copy(
                        audioUrl = result.url,
                        audioDuration = result.duration,
                        audioWaveform = result.waveform,
                        isUploadingAudio = false,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    // The same check on failure, so an error from an abandoned upload is not
                    // shown.
                    if (it.audioUri != uri) it else it.copy(
                        isUploadingAudio = false,
                        errorMessage = e.message ?: "语音上传失败",
                    )
                }
            }
        }
    }

    fun removeAudio() {
        // Does not cancel an upload in flight; the uri check in setAudio discards its later
        // result.
        _uiState.update {
            it.copy(
                audioUri = null,
                audioUrl = null,
                audioDuration = null,
                audioWaveform = emptyList(),
                isUploadingAudio = false,
            )
        }
    }

    /**
     * 录音完成后复用 [audioUploader] 上传录音字节，写入与文件上传相同的单段语音状态；
     * 上传结束（无论成败）后删除本地录音文件。
     */
    fun setRecordedAudio(file: File, durationSeconds: Int) {
        // No reader is needed, because the recording is a local File read directly.
        val uploader = audioUploader
        if (uploader == null) {
            _uiState.update { it.copy(errorMessage = "当前设备不支持语音上传") }
            return
        }
        _uiState.update {
            // The recorder's duration shows immediately. The file's Uri serves as the identity for
            // the stale checks below.
            it.copy(
                audioUri = Uri.fromFile(file),
                audioUrl = null,
                audioDuration = durationSeconds,
                audioWaveform = emptyList(),
                isUploadingAudio = true,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { readRecordedAudioBytes(file) }
                // AudioUploader.MAX_SIZE_BYTES is 10,485,760 bytes. A larger recording fails with this
                // message and is not uploaded.
                if (bytes.size > AudioUploader.MAX_SIZE_BYTES) {
                    throw IllegalStateException("录音文件超过 10MB，请缩短时长")
                }
                val result = withContext(Dispatchers.IO) { uploadRecordedAudio(uploader, bytes) }
                // A result for a recording that was removed or replaced meanwhile is dropped.
                _uiState.update {
                    // Uri.fromFile on the same File gives an equal Uri, so this matches only while
                    // this recording is still the current audio.
                    if (it.audioUri != Uri.fromFile(file)) it else it.copy(
                        audioUrl = result.url,
                        // 服务端未返回有效时长时回退到本地录音时长
                        audioDuration = if (result.duration > 0) result.duration else durationSeconds,
                        audioWaveform = result.waveform,
                        isUploadingAudio = false,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    if (it.audioUri != Uri.fromFile(file)) it else it.copy(
                        isUploadingAudio = false,
                        errorMessage = e.message ?: "录音上传失败",
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so the recording is deleted even when
                // its result is dropped; a delete error is ignored.
                runCatching { file.delete() }
            }
        }
    }

    // ── Video ────────────────────────────────────────────────────────

    fun setVideo(uri: Uri) {
        // Follows the same check-then-reset pattern as setAudio.
        val uploader = videoUploader
        val reader = imageBytesReader
        if (uploader == null || reader == null) {
            _uiState.update { it.copy(errorMessage = "当前设备不支持视频上传") }
            return
        }
        _uiState.update {
            it.copy(
                videoUri = uri,
                videoUrl = null,
                videoPreviewUrl = null,
                isUploadingVideo = true,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { readVideoFile(reader, uri) }
                val result = withContext(Dispatchers.IO) { uploadVideo(uploader, file) }
                // A result for a video that was removed or replaced meanwhile is dropped.
                _uiState.update {
                    // As with images, the preview falls back to the video url when none is
                    // returned.
                    if (it.videoUri != uri) it else it.copy(
                        videoUrl = result.url,
                        videoPreviewUrl = result.previewUrl ?: result.url,
                        isUploadingVideo = false,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    if (it.videoUri != uri) it else it.copy(
                        isUploadingVideo = false,
                        errorMessage = e.message ?: "视频上传失败",
                    )
                }
            }
        }
    }

    fun removeVideo() {
        // Leaves any running upload alone and relies on the videoUri check in setVideo to drop its
        // result.
        _uiState.update {
            it.copy(videoUri = null, videoUrl = null, videoPreviewUrl = null, isUploadingVideo = false)
        }
    }

    // ── Live photo（实况图：图 + 视频成对上传）────────

    fun setLivePhotoImage(uri: Uri) {
        val uploader = imageUploader
        val reader = imageBytesReader
        // Unlike the other media entry points, a missing dependency returns here without an error
        // message.
        if (uploader == null || reader == null) return
        // Kept in a field rather than in state, so the stale check below compares against this
        // field.
        livePhotoImageUri = uri
        // The image and video halves share the single isUploadingLivePhoto flag.
        _uiState.update { it.copy(isUploadingLivePhoto = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { readLivePhotoImage(reader, uri) }
                val result = withContext(Dispatchers.IO) { uploadLivePhotoImage(uploader, file) }
                // A result for an image that was removed or replaced meanwhile is dropped.
                _uiState.update {
                    if (livePhotoImageUri != uri) it else it.copy(
                        livePhotoImageUrl = result.url,
                        livePhotoImagePreview = result.previewUrl ?: result.url,
                        isUploadingLivePhoto = false,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    if (livePhotoImageUri != uri) it else it.copy(
                        isUploadingLivePhoto = false,
                        errorMessage = e.message ?: "实况图上传失败",
                    )
                }
            }
        }
    }

    fun setLivePhotoVideo(uri: Uri) {
        // Same pattern as setLivePhotoImage, but uses videoUploader and stores only a url, with no
        // preview.
        val uploader = videoUploader
        val reader = imageBytesReader
        if (uploader == null || reader == null) return
        livePhotoVideoUri = uri
        _uiState.update { it.copy(isUploadingLivePhoto = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { readLivePhotoVideo(reader, uri) }
                val result = withContext(Dispatchers.IO) { uploadLivePhotoVideo(uploader, file) }
                _uiState.update {
                    if (livePhotoVideoUri != uri) it else it.copy(
                        livePhotoVideoUrl = result.url,
                        isUploadingLivePhoto = false,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    if (livePhotoVideoUri != uri) it else it.copy(
                        isUploadingLivePhoto = false,
                        errorMessage = e.message ?: "实况视频上传失败",
                    )
                }
            }
        }
    }

    // Clearing both uris makes a pending upload of either half drop its result.
    fun removeLivePhoto() {
        livePhotoImageUri = null
        livePhotoVideoUri = null
        _uiState.update {
            it.copy(
                livePhotoImageUrl = null,
                livePhotoImagePreview = null,
                livePhotoVideoUrl = null,
                isUploadingLivePhoto = false,
            )
        }
    }

    // ── Draft ────────────────────────────────────────────────────────

    private fun scheduleDraftSave() {
        // The snapshot is taken after the edit was applied, so the delayed save writes the state
        // as of this edit.
        val snapshot = _uiState.value
        // Debounce example: edits at 0 ms, 800 ms and 1500 ms cancel the first two jobs, and a
        // single save runs at 3500 ms with the 1500 ms snapshot.
        draftJob?.cancel()
        draftJob = viewModelScope.launch {
            delay(DRAFT_DEBOUNCE_MILLIS)
            // 本地草稿永远保存
            runCatching {
                publishRepository.saveDraft(
                    content = snapshot.content,
                    category = snapshot.category,
                    tags = snapshot.tags,
                    isAnonymous = snapshot.isAnonymous,
                )
            }
            // 仅登录用户：同时保存云端草稿（静默失败，不影响本地）
            if (!isLoggedIn) return@launch
            runCatching {
                // The returned value replaces cloudDraftId, so later saves reuse it. On failure
                // the id keeps its previous value.
                cloudDraftId = publishRepository.saveCloudDraft(
                    cloudDraftId = cloudDraftId,
                    content = snapshot.content,
                    category = snapshot.category,
                    tags = snapshot.tags,
                    isAnonymous = snapshot.isAnonymous,
                ).toInt()
            }
        }
    }

    // ── Submit & AI review ───────────────────────────────────────────

    fun submit() {
        // Everything below works from this snapshot, so edits made while submitting are not sent.
        val state = _uiState.value
        if (!state.canSubmit) return

        // Cancelling the pending save stops it from writing the draft back after clearDraft below.
        draftJob?.cancel()
        draftJob = null
        pollJob?.cancel()

        _uiState.update { it.copy(phase = PublishPhase.Submitting, errorMessage = null) }
        viewModelScope.launch {
            val post = try {
                // Only finished uploads are sent: images without a url (still uploading or failed)
                // are left out of images, and video lists are empty when no url is set.
                publishRepository.publish(
                    content = state.content.trim(),
                    category = state.category,
                    tags = state.tags,
                    isAnonymous = state.isAnonymous,
                    images = state.images.mapNotNull { it.url },
                    // 预览图缺省时回退为原图 url
                    imagePreviews = state.images.mapNotNull { it.previewUrl ?: it.url },
                    videos = listOfNotNull(state.videoUrl),
                    videoPreviews = listOfNotNull(state.videoPreviewUrl),
                    livePhotos = run {
                        // The live photo is sent only when both halves have urls; a single half is
                        // left out.
                        val image = state.livePhotoImageUrl
                        val video = state.livePhotoVideoUrl
                        if (image != null && video != null) {
                            listOf(
                                LivePhoto(
                                    image = image,
                                    imagePreview = state.livePhotoImagePreview,
                                    video = video,
                                ),
                            )
                        } else {
                            emptyList()
                        }
                    },
                    audioUrl = state.audioUrl,
                    audioDuration = state.audioDuration,
                    audioWaveform = state.audioWaveform,
                )
            } catch (e: ApiException) {
                // Only ApiException is handled here. Profile gaps lead to a guidance phase, and
                // other errors return to Editing with the message.
                _uiState.update {
                    // 资料不完整：进入完善引导态，不作为错误提示。
                    if (e.isProfileIncomplete) {
                        it.copy(
                            phase = PublishPhase.ProfileIncomplete(
                                message = e.message,
                                missingFields = e.missingFields,
                            ),
                        )
                    } else {
                        it.copy(phase = PublishPhase.Editing, errorMessage = e.message)
                    }
                }
                return@launch
            }

            // A failure to clear the local draft is ignored, and publishing still counts as done.
            runCatching { publishRepository.clearDraft() }
            // 发布成功后删除云端草稿
            if (isLoggedIn && cloudDraftId > 0) {
                publishRepository.deleteCloudDraft(cloudDraftId)
                // Back to 0, meaning no cloud draft.
                cloudDraftId = 0
            }

            // This block has no "failed" branch, so that status from publish goes to polling like
            // any unknown status.
            when (post.aiStatus) {
                "passed" -> {
                    // onPublished runs before the phase changes to Passed.
                    onPublished()
                    _uiState.update { it.copy(phase = PublishPhase.Passed(post.id)) }
                }
                "review" -> _uiState.update { it.copy(phase = PublishPhase.ManualReview) }
                "blocked" -> _uiState.update {
                    it.copy(phase = PublishPhase.Blocked("内容未通过审核，请修改后再发布"))
                }
                // 其他状态：尚无审核结果，进入轮询
                else -> {
                    // Any status other than passed, review and blocked is treated as review still
                    // pending.
                    _uiState.update { it.copy(phase = PublishPhase.Reviewing) }
                    startPolling(post.id)
                }
            }
        }
    }

    // Each pass waits 3 s and then polls, until the 60 s wall-clock deadline. With instant
    // requests, polls happen at about 3, 6, … 60 s, so up to 20 polls; slow requests use up the
    // same window.
    private fun startPolling(postId: Int) {
        pollJob = viewModelScope.launch {
            val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MILLIS
            while (System.currentTimeMillis() < deadline) {
                delay(POLL_INTERVAL_MILLIS)
                // A failed request or a null status counts as a missed poll, and the loop goes on
                // until the deadline.
                val status = try {
                    publishRepository.pollAiReview(postId)
                } catch (e: ApiException) {
                    // 请求失败不终止轮询，继续等下一次
                    null
                } ?: continue

                // "review" ends in ManualReview. "blocked" and "failed" both end in Blocked, with
                // different messages. Anything else keeps polling.
                when (status.aiStatus) {
                    "passed" -> {
                        onPublished()
                        _uiState.update { it.copy(phase = PublishPhase.Passed(postId)) }
                        return@launch
                    }
                    "review" -> {
                        _uiState.update { it.copy(phase = PublishPhase.ManualReview) }
                        return@launch
                    }
                    "blocked" -> {
                        _uiState.update {
                            it.copy(phase = PublishPhase.Blocked("内容未通过审核，请修改后再发布"))
                        }
                        return@launch
                    }
                    "failed" -> {
                        _uiState.update {
                            it.copy(phase = PublishPhase.Blocked("审核失败，请稍后重试或联系管理员"))
                        }
                        return@launch
                    }
                    else -> {
                        // 其他状态：继续轮询
                        continue
                    }
                }
            }
            // Reached only when the deadline passes without a final status.
            _uiState.update { it.copy(phase = PublishPhase.ReviewTimeout) }
        }
    }

    // A null id does nothing. Otherwise the phase returns to Reviewing and a fresh 60 s polling
    // window starts.
    fun checkReviewAgain(postId: Int? = null) {
        if (postId == null) {
            return
        }

        _uiState.update { it.copy(phase = PublishPhase.Reviewing) }
        startPolling(postId)
    }

    fun backToEditing() {
        // Cancelling the poll keeps a late result from moving the phase away from Editing. Form
        // fields are left as submitted.
        pollJob?.cancel()
        _uiState.update { it.copy(phase = PublishPhase.Editing) }
    }

    override fun onCleared() {
        super.onCleared()
        // Also cancels a pending draft save, so no save runs after the ViewModel is cleared.
        pollJob?.cancel()
        draftJob?.cancel()
    }

    companion object {
        /**
         * Maximum tag string length in characters, enforced in onTagsChange.
         */
        private const val TAGS_MAX_LENGTH = 200
        private const val QUICK_TAGS_LIMIT = 12
        /**
         * Quiet time after the last edit before the draft is saved.
         */
        private const val DRAFT_DEBOUNCE_MILLIS = 2_000L
        private const val POLL_INTERVAL_MILLIS = 3_000L
        private const val POLL_TIMEOUT_MILLIS = 60_000L

        /**
         * Passes every dependency through unchanged to the constructor.
         */
        fun factory(
            publishRepository: PublishRepository,
            configRepository: ConfigRepository,
            stickerRepository: StickerRepository,
            imageUploader: ImageUploader?,
            imageBytesReader: ImageBytesReader?,
            audioUploader: AudioUploader?,
            videoUploader: VideoUploader?,
            isLoggedIn: Boolean,
            onPublished: () -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // create ignores modelClass and always builds a PublishViewModel, which is cast to T.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = PublishViewModel(
                publishRepository = publishRepository,
                configRepository = configRepository,
                stickerRepository = stickerRepository,
                imageUploader = imageUploader,
                imageBytesReader = imageBytesReader,
                audioUploader = audioUploader,
                videoUploader = videoUploader,
                isLoggedIn = isLoggedIn,
                onPublished = onPublished,
            ) as T
        }
    }
}
