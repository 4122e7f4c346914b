/*
 * Pages through success posts and publishes them, with loading, paging and error flags, as one
 * SuccessWallUiState flow. Construction starts the first page load and, separately, a one-off
 * fetch that maps stickers by id. All paging runs through load: a reset restarts at page 1 and
 * replaces posts, otherwise the next page is appended.
 */
package top.dalrato.app.ui.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.Sticker
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository

class SuccessWallViewModel(
    private val postRepository: PostRepository,
    private val stickerRepository: StickerRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SuccessWallUiState())
    val uiState: StateFlow<SuccessWallUiState> = _uiState.asStateFlow()

    /**
     * Page the next request asks for; it advances only after a successful load, so a failed page
     * is requested again.
     */
    private var nextPage = 1

    init {
        load(reset = true)
        viewModelScope.launch {
            // A failed sticker fetch is ignored, and the stickers map stays empty.
            runCatching { stickerRepository.stickers() }
                .onSuccess { stickers ->
                    _uiState.update { it.copy(stickers = stickers.associateBy(Sticker::id)) }
                }
        }
    }

    /**
     * Flags are set before the coroutine starts, so loadMore sees them at once. With pages 1 and 2
     * loaded, nextPage is 3, and a non-reset call fetches page 3 and appends it.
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
                val result = postRepository.loadSuccessPage(nextPage)
                nextPage += 1
                _uiState.update {
                    it.copy(
                        posts = if (reset) result.posts else it.posts + result.posts,
                        isLoading = false,
                        isLoadingMore = false,
                        hasMore = result.hasMore,
                        errorMessage = null,
                    )
                }
            } catch (error: ApiException) {
                // Both loading flags are cleared and the posts already shown are kept.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorMessage = error.message,
                    )
                }
            }
        }
    }

    fun retry() = load(reset = true)

    fun loadMore() {
        val current = _uiState.value
        // Returns while any load is in flight or the last page reported no more posts.
        if (current.isLoading || current.isLoadingMore || !current.hasMore) return
        load(reset = false)
    }

    companion object {
        fun factory(
            postRepository: PostRepository,
            stickerRepository: StickerRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SuccessWallViewModel(postRepository, stickerRepository) as T
        }
    }
}
