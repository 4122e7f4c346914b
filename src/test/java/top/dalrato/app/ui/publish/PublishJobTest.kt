/*
 * Publishes a post through the launched app from start to finish. Two images go into an in-test
 * device media store and photo permission is granted. A fresh account then writes the content,
 * picks a category, adds two tags and both photos, and publishes. The test waits for the new post
 * on the feed and opens its detail to check both tags and the second image.
 */
package top.dalrato.app.ui.publish

import android.Manifest
import android.app.Application
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.shows
import top.dalrato.app.ui.media.DeviceMediaStore
import top.dalrato.app.ui.mine.freshUser

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PublishJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun publishWithCategoryTagsAndTwoPickedPhotosShowsInFeedAndDetail() {
        // Installs the media store the picker reads from. The returned handle is used to add files
        // to it.
        val media = DeviceMediaStore.install()
        // Adds two images, photo0.png and photo1.png, whose bytes differ only in the last one.
        repeat(2) { media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", "photo$it.png", byteArrayOf(-119, 80, 78, 71, it.toByte())) }
        // The user allows photo access in the system dialog the picker asks with.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // runId makes the content unique, so the feed lookup below can only match this post.
        val content = "周五晚上操场的星空真好看 ${runId()}"
        // The returned user is not kept; only the account it sets up is needed.
        freshUser("发帖${runId()}")

        launchApp().use {
            rule.awaitText("最新")
            rule.onNodeWithContentDescription("发布").performClick()
            rule.awaitText("发帖")
            // Finds the content field through its placeholder, matched as a substring.
            rule.onNode(hasSetTextAction() and hasText("说点什么吧", substring = true)).performTextInput(content)
            rule.onNodeWithText("校园").performScrollTo().performClick()
            for (tag in listOf("星空", "操场")) {
                // Each tag is typed into the tag field and then confirmed with 添加标签.
                rule.onNode(hasSetTextAction() and hasText("输入后回车添加")).performScrollTo().performTextInput(tag)
                rule.onNodeWithContentDescription("添加标签").performClick()
            }

            rule.onNodeWithContentDescription("添加图片").performScrollTo().performClick()
            // The picker is ready once both stored images show as 图片 nodes.
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().size == 2 }
            rule.onAllNodesWithContentDescription("图片").apply { get(0).performClick(); get(1).performClick() }
            // The picker's done button shows the count of chosen photos against 3, so it reads
            // 完成（2/3） after two picks.
            rule.onNodeWithText("完成（2/3）").performClick()
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("已选图片").fetchSemanticsNodes().size == 2 }
            // 发布 turns on once both uploads have finished.
            rule.waitUntil(20_000) { rule.onAllNodes(hasText("发布") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("发布").performScrollTo().performClick()

            // Back on the feed, refreshed with the new post; its detail shows both tags and both photos.
            rule.waitUntil(20_000) { !rule.shows("匿名发布") && rule.onAllNodes(hasClickAction() and hasText(content)).fetchSemanticsNodes().isNotEmpty() }
            // Pressed through its click action rather than a touch at its position on screen.
            rule.onNode(hasClickAction() and hasText(content)).performSemanticsAction(SemanticsActions.OnClick)
            rule.awaitText("帖子详情")
            rule.awaitText("#星空")
            rule.onNodeWithText("#操场").assertExists()
            // 图片 2 on the detail page shows that the second photo was kept.
            rule.onNodeWithContentDescription("图片 2").assertExists()
        }
    }
}
