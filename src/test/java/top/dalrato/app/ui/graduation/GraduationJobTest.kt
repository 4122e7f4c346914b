package top.dalrato.app.ui.graduation

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.withComposeHost

@RunWith(RobolectricTestRunner::class)
class GraduationJobTest {
    private val rule = createComposeRule()

    @get:Rule
    val rules = withComposeHost(rule)

    @Before
    fun startBackend() = Backend.ensureRunning()

    /** The album's first page lists the classes. */
    @Test
    fun classListShowsTheClasses() {
        rule.setContent { GraduationScreen(ServiceLocator.graduationRepository, isLoggedIn = false, onBack = {}, onClassClick = {}, onMineClick = {}) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("2022级 1班").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.onAllNodesWithText("2022级 2班").fetchSemanticsNodes().isNotEmpty())
    }

    /** A photo uploaded to a class shows in my uploads as pending, then approved, and then in the class album. */
    @Test
    fun uploadedPhotoIsReviewedIntoTheClassAlbum() {
        registerFresh("毕业生")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val photo = File(context.cacheDir, "grad-${System.nanoTime()}.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        val album = GradClassViewModel(2, ServiceLocator.graduationRepository, ImageBytesReader(context))
        album.uiState.awaitUntil { !it.isLoading }
        album.upload(listOf(Uri.fromFile(photo)))
        assertEquals("已上传 1 个文件，等待审核", album.uiState.awaitUntil { !it.isUploading && it.message != null }.message)

        val mine = GradMineViewModel(ServiceLocator.graduationRepository)
        val pending = mine.uiState.awaitUntil { !it.isLoading }.assets.single()
        assertEquals("pending" to "2022级 2班", pending.reviewStatus to pending.classInfo?.name)
        Thread.sleep(2_100)
        mine.retry()
        assertEquals("approved", mine.uiState.awaitUntil { !it.isLoading }.assets.single().reviewStatus)
        album.retry()
        assertTrue(album.uiState.awaitUntil { !it.isLoading }.assets.any { it.filePath == pending.filePath })
    }
}
