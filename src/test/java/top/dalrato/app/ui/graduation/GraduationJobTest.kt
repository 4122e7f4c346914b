/*
 * Walks the graduation album from the profile page. A photo uploaded through the repository before
 * launch is found in a class by its content description, opened in the viewer and closed. A second
 * photo is picked through the upload button, and my uploads must then show both an under-review
 * entry and an approved one. Robolectric's shadow activity answers the picker's started intent
 * with a file written to the cache directory.
 */
package top.dalrato.app.ui.graduation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.upload.ImageFile
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.runId
import top.dalrato.app.ui.mine.back
import top.dalrato.app.ui.mine.freshUser
import top.dalrato.app.ui.mine.openMine

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GraduationJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)

    /** The album from my page: a class's approved photo opens in the viewer; a photo picked for upload waits for review in my uploads. */
    @Test
    fun classPhotosAndAnUploadUnderReview() {
        // runId() keeps the title unique, and the title doubles as the photo's content description
        // in the album.
        val title = "毕业照${runId()}"
        freshUser("毕业生")
        runBlocking { ServiceLocator.graduationRepository.upload(1, listOf(ImageFile("a.jpg", "image/jpeg", jpeg)), title, null) }
        Thread.sleep(2_100) // the stand-in approves a photo after two seconds

        launchApp().use { scenario ->
            rule.openMine("时光相册")
            rule.awaitText("2022级 1班")
            rule.onNodeWithText("2022级 1班").performClick()
            // Waits up to 20 seconds for a node described by the title, since the class's photos
            // load after the class opens.
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription(title).performClick()
            rule.onNodeWithContentDescription("关闭").performClick()

            rule.onNodeWithText("上传照片").performClick()
            val context = ApplicationProvider.getApplicationContext<Context>()
            val photo = File(context.cacheDir, "grad-${System.nanoTime()}.jpg").apply { writeBytes(jpeg) }
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            rule.awaitText("已上传 1 个文件，等待审核")

            rule.back()
            rule.onNodeWithText("我的上传").performClick()
            // The list must show both states: the new upload under review and the earlier upload
            // approved.
            rule.awaitText("审核中")
            rule.awaitText("已通过")
        }
    }
}
