/*
 * Backs a profile-editing screen. On creation it fetches the user's profile and the grade options,
 * and keeps each editable field next to an "original" baseline inside one StateFlow. Picked images
 * are read and uploaded on Dispatchers.IO, and the result only replaces the URL held in state.
 * Nothing is persisted until save compares each field with its baseline and sends the differing
 * ones in a single request. After that request succeeds, the baseline is reset to the current
 * values.
 */
package top.dalrato.app.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageUploader

/**
 * imageUploader and imageBytesReader may be null. If either is null, uploadImage returns before
 * touching state, so picking an image has no effect.
 */
class EditProfileViewModel(
    private val userRepository: UserRepository,
    private val configRepository: ConfigRepository,
    private val imageUploader: ImageUploader?,
    private val imageBytesReader: ImageBytesReader?,
) : ViewModel() {

    /**
     * Every change goes through update, which applies its lambda to the latest value. This lets
     * the load, grade-option, upload and save coroutines each change their own fields without
     * overwriting the others.
     */
    private val _uiState = MutableStateFlow(EditProfileUiState())
    val uiState: StateFlow<EditProfileUiState> = _uiState.asStateFlow()

    init {
        // Both calls launch independent coroutines, so either may finish first.
        load()
        loadGradeOptions()
    }

    private fun load() {
        viewModelScope.launch {
            try {
                // Each profile value is stored twice, as the editable field and as its original,
                // and save diffs the two. Null nickname, bio and grade become "" so they compare
                // cleanly with trimmed input.
                val p = userRepository.myProfile()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        loadError = null,
                        nickname = p.nickname.orEmpty(),
                        bio = p.bio.orEmpty(),
                        gender = p.gender.normalizeGender(),
                        grade = p.grade.orEmpty(),
                        avatarUrl = p.avatar,
                        coverUrl = p.coverImage,
                        originalNickname = p.nickname.orEmpty(),
                        originalBio = p.bio.orEmpty(),
                        originalGender = p.gender.normalizeGender(),
                        originalGrade = p.grade.orEmpty(),
                        originalAvatar = p.avatar,
                        originalCover = p.coverImage,
                    )
                }
            } catch (error: ApiException) {
                // On failure the form fields keep their previous values, and loadError carries the
                // message.
                _uiState.update {
                    it.copy(isLoading = false, loadError = error.message)
                }
            }
        }
    }

    fun retryLoad() {
        // isLoading is raised again here because load only ever sets it to false.
        _uiState.update { it.copy(isLoading = true, loadError = null) }
        load()
    }

    private fun loadGradeOptions() {
        viewModelScope.launch {
            // The cached config is tried first. A failed refresh is swallowed by runCatching and
            // yields null, which leads to an empty list.
            val config = configRepository.cachedConfig()
                ?: runCatching { configRepository.refreshConfig() }.getOrNull()
            val options = config?.gradeOptions.orEmpty()
            // An empty list is skipped, so the gradeOptions already in state stay as they are.
            if (options.isNotEmpty()) {
                _uiState.update { it.copy(gradeOptions = options) }
            }
        }
    }

    fun onNicknameChange(value: String) {
        // Over-long input is dropped, not truncated. A paste that makes 11 characters leaves
        // nickname unchanged. Length counts UTF-16 code units.
        if (value.length <= NICKNAME_MAX) {
            _uiState.update { it.copy(nickname = value, message = null) }
        }
    }

    fun onBioChange(value: String) {
        if (value.length <= BIO_MAX) {
            _uiState.update { it.copy(bio = value, message = null) }
        }
    }

    /**
     * Unlike nickname and bio, gender and grade changes leave message as it is.
     */
    fun onGenderChange(value: String) {
        _uiState.update { it.copy(gender = value) }
    }

    fun onGradeChange(value: String) {
        _uiState.update { it.copy(grade = value) }
    }

    fun clearError() {
        _uiState.update { it.copy(message = null) }
    }

    fun uploadAvatar(uri: Uri) {
        uploadImage(uri, isAvatar = true)
    }

    fun uploadCover(uri: Uri) {
        uploadImage(uri, isAvatar = false)
    }

    /**
     * 选图后仅上传图片拿 URL，不立即更新资料；
     * 用户点击"保存"时才一并提交所有字段变更。
     */
    private fun uploadImage(uri: Uri, isAvatar: Boolean) {
        val uploader = imageUploader ?: return
        val reader = imageBytesReader ?: return
        _uiState.update {
            // Only the chosen image's flag is raised. For example, isAvatar = false sets
            // isUploadingCover = true and isUploadingAvatar = false.
            it.copy(isUploadingAvatar = isAvatar, isUploadingCover = !isAvatar, message = null)
        }
        viewModelScope.launch {
            try {
                // Reading the URI and uploading both run on Dispatchers.IO. The following state
                // update runs back on viewModelScope's dispatcher.
                val image = withContext(Dispatchers.IO) { reader.read(uri) }
                val response = withContext(Dispatchers.IO) {
                    if (isAvatar) {
                        uploader.uploadAvatar(image.fileName, image.mimeType, image.bytes)
                    } else {
                        uploader.uploadCover(image.fileName, image.mimeType, image.bytes)
                    }
                }
                // Only the target URL is replaced with the server's URL, and its original is kept,
                // so save then treats that image as changed.
                _uiState.update { current ->
                    current.copy(
                        avatarUrl = if (isAvatar) response.url else current.avatarUrl,
                        coverUrl = if (isAvatar) current.coverUrl else response.url,
                        isUploadingAvatar = false,
                        isUploadingCover = false,
                    )
                }
            } catch (error: Exception) {
                // Any Exception ends the upload. A fixed fallback text is used when the error has
                // no message.
                _uiState.update {
                    it.copy(
                        isUploadingAvatar = false,
                        isUploadingCover = false,
                        message = error.message ?: "图片上传失败",
                    )
                }
            }
        }
    }

    /**
     * 保存：把所有变更一次性提交。
     * - 昵称/头像有变化时需要审核，在成功提示中告知用户。
     * 仅提交发生变化的字段。
     */
    fun save(onResult: (String) -> Unit) {
        val current = _uiState.value
        // Returns silently when busy or when there is nothing to save.
        if (current.isBusy || !current.hasChanges) return

        // Trimming means a nickname of only spaces counts as empty and is rejected.
        val nicknameValue = current.nickname.trim()
        if (nicknameValue.isEmpty()) {
            _uiState.update { it.copy(message = "昵称不能为空") }
            return
        }
        if (current.isUploadingAvatar || current.isUploadingCover) {
            _uiState.update { it.copy(message = "图片还在上传，请稍候") }
            return
        }

        // needReview only chooses the success text passed to onResult. It does not change the
        // request.
        val nicknameChanged = nicknameValue != current.originalNickname
        val avatarChanged = current.avatarUrl != current.originalAvatar
        val needReview = nicknameChanged || avatarChanged

        // Each field is null unless it differs from its baseline. Bio and grade are trimmed before
        // comparing, so bio "hi " against original "hi" sends no bio. A null current avatar or
        // cover URL is never sent.
        val request = UpdateProfileRequest(
            nickname = nicknameValue.takeIf { nicknameChanged },
            avatar = current.avatarUrl?.takeIf { avatarChanged },
            coverImage = current.coverUrl?.takeIf { it != current.originalCover },
            bio = current.bio.trim().takeIf { it != current.originalBio },
            gender = current.gender.takeIf { it != current.originalGender },
            grade = current.grade.trim().takeIf { it != current.originalGrade },
        )

        // isSaving is set synchronously, before the coroutine starts.
        _uiState.update { it.copy(isSaving = true, message = null) }
        viewModelScope.launch {
            try {
                userRepository.updateProfile(request)
                // 保存成功后把当前值同步为基线，hasChanges 归零
                _uiState.update {
                    // originalNickname takes the trimmed value captured before launch. The other
                    // baselines are read from the state as it stands when the request returns.
                    it.copy(
                        isSaving = false,
                        originalNickname = nicknameValue,
                        originalAvatar = it.avatarUrl,
                        originalCover = it.coverUrl,
                        originalBio = it.bio,
                        originalGender = it.gender,
                        originalGrade = it.grade,
                    )
                }
                // onResult is called only on success. A failure lands in message instead.
                onResult(if (needReview) "已提交，昵称/头像审核通过后生效" else "保存成功")
            } catch (error: ApiException) {
                _uiState.update {
                    it.copy(isSaving = false, message = error.message)
                }
            }
        }
    }

    /**
     * Matching ignores case, so "male" becomes "男". Null or any other value becomes "保密".
     */
    private fun String?.normalizeGender(): String = when (this?.uppercase()) {
        "MALE", "男" -> "男"
        "FEMALE", "女" -> "女"
        else -> "保密"
    }

    companion object {
        /**
         * These limits are enforced only in onNicknameChange and onBioChange.
         */
        const val BIO_MAX = 150
        const val NICKNAME_MAX = 10

        fun factory(
            userRepository: UserRepository,
            configRepository: ConfigRepository,
            imageUploader: ImageUploader?,
            imageBytesReader: ImageBytesReader?,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                /**
                 * The cast is unchecked because create builds an EditProfileViewModel whatever
                 * modelClass is requested.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return EditProfileViewModel(
                        userRepository = userRepository,
                        configRepository = configRepository,
                        imageUploader = imageUploader,
                        imageBytesReader = imageBytesReader,
                    ) as T
                }
            }
        }
    }
}
