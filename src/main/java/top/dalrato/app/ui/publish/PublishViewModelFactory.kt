/*
 * Builds PublishViewModel instances for the ViewModel provider, passing each one the dependencies,
 * login flag and publish callback given to this factory.
 */
package top.dalrato.app.ui.publish

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.PublishRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.data.upload.AudioUploader
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageUploader
import top.dalrato.app.data.upload.VideoUploader

/**
 * isLoggedIn is fixed at construction, so later ViewModels still see the value from when the
 * factory was built.
 */
class PublishViewModelFactory(
    private val publishRepository: PublishRepository,
    private val configRepository: ConfigRepository,
    private val stickerRepository: StickerRepository,
    private val imageUploader: ImageUploader,
    private val imageBytesReader: ImageBytesReader,
    private val audioUploader: AudioUploader,
    private val videoUploader: VideoUploader,
    private val isLoggedIn: Boolean,
    private val onPublished: () -> Unit,
) : ViewModelProvider.Factory {
    /**
     * Generic erasure makes the cast to T unchecked; the annotation only silences that warning.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored: every call constructs a PublishViewModel whatever class was
        // requested.
        return PublishViewModel(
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
