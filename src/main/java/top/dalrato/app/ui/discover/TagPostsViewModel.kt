/*
 * Holds the paged post list for one tag as a single StateFlow state that the screen observes.
 * Construction starts the first page load and a separate sticker fetch. load either replaces or
 * appends posts, and advances nextPage only on success. loadMore only starts a new request when
 * none is running and the last page reported more.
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

class TagPostsViewModel(
    private val tag: String,
    private val postRepository: PostRepository,
    private val stickerRepository: StickerRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(TagPostsUiState(tag = tag))
    val uiState: StateFlow<TagPostsUiState> = _uiState.asStateFlow()
    /**
     * Reset loads set this back to 1 before launching, and append loads reuse its current value.
     */
    private var nextPage = 1

    init {
        load(reset = true)
        loadStickers()
    }

    private fun loadStickers() {
        viewModelScope.launch {
            // A sticker failure is ignored and leaves stickers as they were, so posts still show
            // without it.
            runCatching { stickerRepository.stickers() }
                .onSuccess { stickers -> _uiState.update { it.copy(stickers = stickers.associateBy(Sticker::id)) } }
        }
    }

    fun load(reset: Boolean) {
        if (reset) {
            nextPage = 1
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        } else {
            _uiState.update { it.copy(isLoadingMore = true) }
        }
        viewModelScope.launch {
            try {
                val page = postRepository.loadTagPage(tag, nextPage)
                // This is incremented only after a successful fetch, so a failed page keeps its
                // number and is requested again on the next call.
                nextPage++
                _uiState.update { state ->
                    state.copy(
                        posts = if (reset) page.posts else state.posts + page.posts,
                        isLoading = false,
                        isLoadingMore = false,
                        hasMore = page.hasMore,
                        errorMessage = null,
                    )
                }
            } catch (error: ApiException) {
                // Only ApiException is caught here. Both loading flags are cleared so loadMore can
                // run again, and posts already shown are kept.
                _uiState.update { it.copy(isLoading = false, isLoadingMore = false, errorMessage = error.message) }
            }
        }
    }

    fun retry() = load(reset = true)
    fun loadMore() {
        val state = _uiState.value
        // For example, after a page with hasMore false, further calls do nothing until retry
        // resets the list.
        if (!state.isLoading && !state.isLoadingMore && state.hasMore) load(reset = false)
    }

    companion object {
        fun factory(
            tag: String,
            postRepository: PostRepository,
            stickerRepository: StickerRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory always builds a TagPostsViewModel, whatever modelClass is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = TagPostsViewModel(
                tag = tag,
                postRepository = postRepository,
                stickerRepository = stickerRepository,
            ) as T
        }
    }
}
