/*
 * Drives a paged, class-scoped asset list and photo upload, publishing every change as a new
 * GradClassUiState through a StateFlow. Construction immediately starts loading the first page.
 * loadMore appends later pages, tracked by nextPage, while retry starts again from page one.
 * Upload reads each Uri's bytes off the main thread, sends them to the repository, and reports the
 * outcome through the message field, which the UI clears with consumeMessage once shown.
 */
package top.dalrato.app.ui.graduation

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.GraduationRepository
import top.dalrato.app.data.upload.ImageBytesReader

class GradClassViewModel(
    private val classId: Int,
    private val repository: GraduationRepository,
    private val imageBytesReader: ImageBytesReader,
) : ViewModel() {
    private val _uiState = MutableStateFlow(GradClassUiState(classId = classId))
    val uiState: StateFlow<GradClassUiState> = _uiState.asStateFlow()
    /**
     * Page number for the next request; it only advances after a successful response, so a failed
     * page is requested again on the next attempt.
     */
    private var nextPage = 1

    init {
        load(reset = true)
    }

    fun retry() = load(reset = true)

    fun loadMore() {
        val current = _uiState.value
        // Refuses to start while any load is running or after the last page, so a page cannot be
        // fetched twice or appended out of order.
        if (current.isLoading || current.isLoadingMore || !current.hasMore) return
        load(reset = false)
    }

    fun upload(uris: List<Uri>) {
        // A second upload is ignored while one is in flight.
        if (uris.isEmpty() || _uiState.value.isUploading) return
        _uiState.update { it.copy(isUploading = true, message = null) }
        viewModelScope.launch {
            try {
                val files = withContext(Dispatchers.IO) {
                    uris.map { imageBytesReader.read(it) }
                }
                // The repository's response text is shown when present; otherwise a fixed fallback
                // text is used.
                val response = repository.upload(classId, files, null, null)
                _uiState.update {
                    it.copy(
                        isUploading = false,
                        message = response.message ?: "已上传，等待审核",
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isUploading = false,
                        message = exception.message ?: "上传失败",
                    )
                }
            }
        }
    }

    /**
     * Lets the UI clear the message after showing it, so it is not shown again.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    /**
     * With reset the list is replaced; otherwise results are appended. Example: page 1 returns 20
     * assets with hasMore true, so nextPage becomes 2, and loadMore then appends page 2's assets
     * after those 20.
     */
    fun load(reset: Boolean) {
        if (reset) {
            nextPage = 1
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        } else {
            _uiState.update { it.copy(isLoadingMore = true) }
        }
        viewModelScope.launch {
            try {
                val response = repository.assets(classId, nextPage)
                nextPage += 1
                _uiState.update {
                    it.copy(
                        assets = if (reset) response.assets else it.assets + response.assets,
                        isLoading = false,
                        isLoadingMore = false,
                        hasMore = response.hasMore,
                        errorMessage = null,
                    )
                }
            } catch (exception: ApiException) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorMessage = exception.message,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Builds a ViewModelProvider factory that passes the class id and dependencies into the
         * constructor, which the default factory cannot do.
         */
        fun factory(
            classId: Int,
            repository: GraduationRepository,
            imageBytesReader: ImageBytesReader,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                GradClassViewModel(classId, repository, imageBytesReader) as T
        }
    }
}
