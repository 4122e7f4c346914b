/*
 * Checks the publish rules below the UI. Most tests build PublishViewModel over the app's
 * ServiceLocator after a real login against the backend. They drive it while running Robolectric's
 * main looper through idleUntil, because the ViewModel resumes its work there. The late-upload
 * tests use answeredViewModel instead, whose API and upload clients answer in process, with
 * HeldReply holding one reply back to show that a stale result is ignored. The dialog test reads
 * the dialog window's semantics tree directly.
 */
package top.dalrato.app.ui.publish

import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.ApiClient
import top.dalrato.app.core.net.HeldReply
import top.dalrato.app.core.net.PersistentCookieJar
import top.dalrato.app.core.net.answering
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.ConfigApi
import top.dalrato.app.data.api.DraftApi
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.api.TagApi
import top.dalrato.app.data.cache.AppDatabase
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.PublishRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.data.upload.AudioUploader
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageUploader
import top.dalrato.app.data.upload.VideoUploader
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.awaitMain
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchComposeHost
import top.dalrato.app.ui.components.AiAssistWriteDialog
import top.dalrato.app.ui.components.TagInputState
import top.dalrato.app.ui.media.DeviceMediaStore

/** Runs the main looper (where viewModelScope resumes) until [done] holds. */
internal fun idleUntil(what: String, done: () -> Boolean) {
    // Gives up after 15 s with a message that names what was being awaited.
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // Runs every main-looper task that is due, then sleeps 20 ms so work on other threads can
        // move on before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Logs in as a seeded user and builds the publish ViewModel as PublishScreen does. */
internal fun loggedInPublishViewModel(
    account: String = "lin@campus.example",
    password: String = "lin12345",
    videoUploader: VideoUploader = ServiceLocator.videoUploader,
): PublishViewModel {
    // Makes sure the local backend is running before logging in.
    Backend.ensureRunning()
    // Logs in through the app's shared auth repository before the ViewModel is built.
    runBlocking { ServiceLocator.authRepository.login(account, password, null) }
    return PublishViewModel(
        ServiceLocator.publishRepository, ServiceLocator.configRepository, ServiceLocator.stickerRepository,
        ServiceLocator.imageUploader, ImageBytesReader(ApplicationProvider.getApplicationContext()),
        ServiceLocator.audioUploader, videoUploader, isLoggedIn = true, onPublished = {},
    )
}

/** The request's body as text ("" when it has none). */
private fun Request.text() = Buffer().also { body?.writeTo(it) }.readUtf8()

/** The rules the publish job rests on: length and tags, image limit and retry, video chunking, review outcomes, drafts, late uploads. */
@RunWith(RobolectricTestRunner::class)
class PublishRulesTest {
    private lateinit var media: DeviceMediaStore
    // These bytes are used as the content of every photo in these tests.
    private val photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)

    @Before
    fun setUp() {
        // Installs a new media store before each test.
        media = DeviceMediaStore.install()
    }

    // Sets the content, submits, and runs the looper until the phase has left Submitting. It then
    // returns the phase that was reached.
    private fun PublishViewModel.submitAndAwait(content: String): PublishPhase {
        onContentChange(content)
        submit()
        idleUntil("outcome") { uiState.value.phase != PublishPhase.Submitting }
        return uiState.value.phase
    }

    @Test
    fun contentLengthAndTagLimitsGateTheRequest() {
        // Ten characters padded with spaces are accepted, so length is measured on the trimmed
        // text. 10 passes, while 9 and 501 each give a hint and block submitting.
        val ten = PublishUiState(content = "  " + "字".repeat(10) + "  ")
        assertTrue(ten.canSubmit)
        assertNull(ten.lengthHint)
        assertEquals("内容至少10个字", ten.copy(content = "字".repeat(9)).lengthHint)
        assertFalse(ten.copy(content = "字".repeat(9)).canSubmit)
        assertEquals("内容最多500个字", ten.copy(content = "字".repeat(501)).lengthHint)
        assertFalse(ten.copy(content = "字".repeat(501)).canSubmit)
        // Content of only spaces gives no length hint.
        assertNull(ten.copy(content = "   ").lengthHint)
        // A PendingImage built with just an id, a uri and isUploading = false still blocks
        // submitting, and so does a video upload in progress.
        assertFalse(ten.copy(images = listOf(PendingImage(1, Uri.EMPTY, isUploading = false))).canSubmit)
        assertFalse(ten.copy(isUploadingVideo = true).canSubmit)

        val tags = TagInputState()
        // Each tag is trimmed and loses its leading #, as the joined value shows. add returns null
        // when it accepts a tag.
        listOf(" #考研 ", "自习", "图书馆").forEach { assertNull(tags.add(it)) }
        // A fourth tag is refused, and add returns the message to show.
        assertEquals("最多 3 个标签", tags.add("食堂"))
        assertEquals("考研 自习 图书馆", tags.toRequestValue())
        // Sixteen characters go past the 15-character limit.
        assertEquals("标签「一二三四五六七八九十一二三四五六」超过 15 个字", TagInputState().add("一二三四五六七八九十一二三四五六"))
    }

    @Test
    fun imagesStopAtThreeAndAFailedUploadIsRetried() {
        val vm = loggedInPublishViewModel()
        // Four photos are added, one more than the limit of three.
        val uris = (1..4).map { media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", "p$it.jpg", photo) }
        var reads = 0
        // The first read of the first photo breaks off, as a file still being synced can.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
            .registerInputStreamSupplier(uris[0]) {
                // The first read of uris[0] throws. Every later read returns the photo bytes,
                // which is what the retry below receives.
                if (reads++ == 0) object : InputStream() { override fun read(): Int = throw IOException("读取中断") } else ByteArrayInputStream(photo)
            }
        vm.addImages(uris)
        // Only the first three uris are taken.
        assertEquals(uris.take(3), vm.uiState.value.images.map { it.uri })
        idleUntil("uploads") { vm.uiState.value.images.none { it.isUploading } }
        assertEquals("读取中断", vm.uiState.value.images[0].error)
        assertTrue(vm.uiState.value.hasFailedImage)

        // Adding more while at the limit sets an error instead of adding the image.
        vm.addImages(uris.takeLast(1))
        assertEquals("最多上传 3 张图片", vm.uiState.value.errorMessage)
        vm.retryImage(vm.uiState.value.images[0].id)
        // The retry reads uris[0] again, which now succeeds, so all three images become ready.
        idleUntil("retry") { vm.uiState.value.images.all { it.isReady } }
        vm.removeImage(vm.uiState.value.images[1].id)
        // Removing the middle image keeps the other two in their order.
        assertEquals(listOf(uris[0], uris[2]), vm.uiState.value.images.map { it.uri })
    }

    @Test
    fun videoAbove8MbGoesUpInChunks() {
        val paths = mutableListOf<String>()
        // Builds a client from the app's OkHttp client that records each request path before
        // passing the request on.
        val client = ServiceLocator.apiClient.okHttp.newBuilder()
            .addInterceptor { chain -> paths += chain.request().url.encodedPath; chain.proceed(chain.request()) }
            .build()
        val vm = loggedInPublishViewModel(videoUploader = VideoUploader(client))
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        for ((size, expected) in listOf(
            (8 shl 20) to listOf("/api/upload/video"),
            (8 shl 20) + 1 to listOf("init", "put", "put", "put", "complete").map { "/api/upload/video-chunk/$it" },
        )) {
            paths.clear()
            vm.setVideo(media.add(collection, "video/mp4", "clip$size.mp4", ByteArray(size), durationMs = 3_000))
            idleUntil("video upload") { !vm.uiState.value.isUploadingVideo }
            // Fails with the ViewModel's error message if no video url was set.
            assertNotNull(vm.uiState.value.errorMessage, vm.uiState.value.videoUrl)
            assertEquals(expected, paths)
        }
    }

    @Test
    fun reviewOutcomesAndIncompleteProfile() {
        val vm = loggedInPublishViewModel()
        // These two contents are expected to get Blocked and ManualReview from the backend's
        // review.
        assertEquals(PublishPhase.Blocked("内容未通过审核，请修改后再发布"), vm.submitAndAwait("周末有没有人一起去赌博啊，十点集合"))
        // backToEditing moves the phase back to editing so the next submit can run.
        vm.backToEditing()
        assertEquals(PublishPhase.ManualReview, vm.submitAndAwait("招聘兼职同学，加微信详聊，待遇优厚"))

        // A second seeded user is logged in, and the profile change below applies to this account.
        val jie = loggedInPublishViewModel("13800000003", "jie12345")
        val users = ServiceLocator.userRepository
        // Clears grade so the submit below reports it as missing.
        runBlocking { users.updateProfile(UpdateProfileRequest(grade = "")) }
        try {
            val phase = jie.submitAndAwait("第一次发帖，想认识更多同学") as PublishPhase.ProfileIncomplete
            assertEquals(listOf("grade"), phase.missingFields)
        } finally {
            runBlocking { users.updateProfile(UpdateProfileRequest(grade = "2024级")) }
        }
    }

    @Test
    fun draftSavedAfterQuietPeriodIsRestoredLocallyThenFromCloud() {
        val drafts = ServiceLocator.publishRepository
        val login = { loggedInPublishViewModel("13800000003", "jie12345") }
        val first = login()
        // Deletes cloud drafts one at a time until none are left, so the fetch below can only see
        // this test's draft.
        runBlocking { while (true) drafts.deleteCloudDraft((drafts.fetchLatestCloudDraft() ?: break).id) }
        first.onContentChange("第一版草稿，还没写完呢")
        first.onContentChange("第二版草稿，写到一半先存着")
        first.onTagsChange("草稿")
        // Two seconds of main-looper time let the quiet period pass, so the latest edits get
        // saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleUntil("cloud save") { runBlocking { drafts.fetchLatestCloudDraft() }?.tags == "草稿" }
        // The local draft holds the second content, the last one written before the quiet period
        // ended.
        assertEquals("第二版草稿，写到一半先存着", runBlocking { drafts.loadDraft() }?.content)

        // The first pass restores from the local store. The second clears the local draft first,
        // so the draft must come from the cloud.
        for (source in listOf("local", "cloud")) {
            if (source == "cloud") runBlocking { drafts.clearDraft() }
            val again = login()
            idleUntil("$source restore") { again.uiState.value.draftRestored }
            assertEquals("第二版草稿，写到一半先存着", again.uiState.value.content)
            assertEquals("草稿", again.uiState.value.tags)
        }
        // Deletes the cloud draft this test created.
        runBlocking { drafts.deleteCloudDraft(drafts.fetchLatestCloudDraft()!!.id) }
    }

    /** PublishViewModel over in-process [answer]s (API and uploads) and a fresh draft store. */
    private fun answeredViewModel(answer: (Request) -> Pair<Int, String>): PublishViewModel {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val api = ApiClient(PersistentCookieJar(SecurePrefs(context)))
        // Retrofit is built over the in-process answers, and the same answer function also serves
        // the upload client.
        val retrofit = api.answering(answer)
        val client = answering(api.okHttp, answer = answer)
        val drafts = PublishRepository(
            retrofit.create(PostApi::class.java), retrofit.create(DraftApi::class.java), retrofit.create(TagApi::class.java),
            Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().draftDao(), appJson,
        )
        return PublishViewModel(
            drafts, ConfigRepository(retrofit.create(ConfigApi::class.java), SecurePrefs(context), appJson),
            StickerRepository(retrofit.create(StickerApi::class.java), appJson), ImageUploader(client), ImageBytesReader(context),
            AudioUploader(client), VideoUploader(client),
        )
    }

    /** Audio removed while its upload runs stays removed when that upload answers late. */
    @Test
    fun removedAudioIgnoresItsLateUpload() {
        // Holds back only the audio upload's reply.
        val held = HeldReply { it.url.encodedPath == "/api/upload/audio" }
        val vm = answeredViewModel { held.pass(it); 200 to """{"url":"https://cdn.example/a.mp3","duration":3}""" }
        vm.setAudio(media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/mpeg", "a.mp3", byteArrayOf(1, 2, 3)))
        // Waits until the upload request is being held, so the removal happens while the upload is
        // still in flight.
        awaitMain { held.arrived.count == 0L }
        vm.removeAudio()
        held.release()
        // After the late reply is released, its url is not applied and the uploading flag stays
        // off.
        assertNull(vm.uiState.value.audioUrl)
        assertFalse(vm.uiState.value.isUploadingAudio)
    }

    /** A video replaced while its upload runs keeps the new video's url when the old upload answers late. */
    @Test
    fun replacedVideoKeepsTheNewUploadsUrl() {
        // Holds back only requests whose body contains old, which here means the old video's
        // upload.
        val held = HeldReply { "old" in it.text() }
        // Answers with a url named after the request body: old.mp4 for the old video, new.mp4 for
        // the new one.
        val vm = answeredViewModel { held.pass(it); 200 to """{"url":"${if ("old" in it.text()) "old" else "new"}.mp4"}""" }
        for (name in listOf("old", "new")) {
            vm.setVideo(media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", "$name.mp4", name.toByteArray()))
        }
        // The new upload finishes while the old one is still held.
        vm.uiState.awaitUntil { it.videoUrl == "new.mp4" }
        held.release()
        assertEquals("new.mp4", vm.uiState.value.videoUrl)
    }

    /** The write-assist dialog stacks its parts: title, then the tone row, then the generate button. */
    @Test
    fun writeAssistDialogStacksItsParts() {
        launchComposeHost().use { scenario ->
            scenario.onActivity { it.setContent { AiAssistWriteDialog(null, null, false, null, "海岛 周末", {}, "sincere", {}, {}, {}, {}) } }
            // One second of looper time lets the dialog compose and lay out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Read straight from the dialog's semantics: a text field in a Compose dialog keeps a compose rule from ever idling.
            fun View.compose(): ViewRootForTest? = this as? ViewRootForTest ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).compose() } }
            fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
            // Finds the Compose root in the view tree of the latest dialog's window, then flattens
            // all of its semantics nodes into one list.
            val nodes = ShadowDialog.getLatestDialog().window!!.decorView.compose()!!.semanticsOwner.rootSemanticsNode.all()
            // Returns the bounds of the first node whose text is exactly the given string.
            val bounds = { text: String -> nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }.boundsInRoot }
            // Checks vertical order: each part's bottom may touch the next part's top but not go
            // below it.
            assertTrue(bounds("AI 帮写").bottom <= bounds("语气").top && bounds("语气").bottom <= bounds("生成文案").top)
        }
    }
}
