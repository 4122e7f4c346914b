/*
 * Builds a ViewModelProvider factory that creates a PostDetailViewModel for one post from the
 * captured id and three repositories.
 */
package top.dalrato.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository

internal fun postDetailViewModelFactory(
    postId: Int,
    repository: PostRepository,
    stickerRepository: StickerRepository,
    configRepository: ConfigRepository,
): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested class is ignored and the cast is unchecked, so callers must request
            // PostDetailViewModel.
            return PostDetailViewModel(postId, repository, stickerRepository, configRepository) as T
        }
    }
