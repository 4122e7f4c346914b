package top.dalrato.app.ui.publish

import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.VideoUploader
import top.dalrato.app.testing.Backend
import top.dalrato.app.ui.media.DeviceMediaStore

/** Runs the main looper (where viewModelScope resumes) until [done] holds. */
internal fun idleUntil(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Logs in as a seeded user and builds the publish ViewModel as PublishScreen does. */
internal fun loggedInPublishViewModel(
    account: String = "lin@campus.example",
    password: String = "lin12345",
    videoUploader: VideoUploader = ServiceLocator.videoUploader,
    onPublished: () -> Unit = {},
): PublishViewModel {
    Backend.ensureRunning()
    runBlocking { ServiceLocator.authRepository.login(account, password, null) }
    return PublishViewModel(
        ServiceLocator.publishRepository, ServiceLocator.configRepository, ServiceLocator.stickerRepository,
        ServiceLocator.imageUploader, ImageBytesReader(ApplicationProvider.getApplicationContext()),
        ServiceLocator.audioUploader, videoUploader, isLoggedIn = true, onPublished = onPublished,
    )
}

@RunWith(RobolectricTestRunner::class)
class PublishJobTest {
    private lateinit var media: DeviceMediaStore

    @Before
    fun setUp() {
        media = DeviceMediaStore.install()
    }

    @Test
    fun publishWithCategoryTagsAndTwoImagesShowsInFeedAndDetail() {
        var published = false
        val vm = loggedInPublishViewModel(onPublished = { published = true })
        val photos = (1..2).map {
            media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", "photo$it.png", byteArrayOf(-119, 80, 78, 71, it.toByte()))
        }
        val content = "周五晚上操场的星空真好看 ${System.nanoTime()}"
        vm.onContentChange(content)
        vm.onCategoryChange("校园")
        vm.onTagsChange("星空 操场")
        vm.addImages(photos)
        idleUntil("uploads") { vm.uiState.value.images.all { it.isReady } }

        vm.submit()
        idleUntil("review outcome") { vm.uiState.value.phase !is PublishPhase.Submitting }
        val phase = vm.uiState.value.phase as PublishPhase.Passed
        assertTrue(published)

        val feed = runBlocking { ServiceLocator.postRepository.refreshFirstPage("latest", null, false) }
        assertEquals(phase.postId, feed.posts.first { it.content == content }.id)
        val detail = runBlocking { ServiceLocator.postRepository.fetchDetail(phase.postId) }
        assertEquals("校园", detail.category)
        assertEquals("星空 操场", detail.tags)
        assertEquals(2, detail.images.size)
    }
}
