/*
 * Runs one end-to-end notification flow. Two fresh accounts are set up on the server, where one
 * likes and comments on the other's post. The app is then launched, and the Compose UI is followed
 * from the feed's bell to the list and back. After the app closes, the server's unread count is
 * checked.
 */
package top.dalrato.app.ui.notifications

import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NotificationsJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** A likes and comments on B's post: the feed's bell shows 2, the list shows both, 全部已读 clears the badge. */
    @Test
    fun likeAndCommentShowUnderTheBellAndAreAllMarkedRead() {
        val run = runId()
        val a = registerFresh("甲$run").let { ServerUser(it.email!!, FRESH_PASSWORD) }
        val b = registerFresh("乙$run").let { ServerUser(it.email!!, FRESH_PASSWORD) }
        val postId = b.publish("乙的帖子 $run")
        a.like(postId)
        a.call("POST", "api/posts/$postId/comments", """{"content":"写得真好 $run"}""")
        // Matches a node with a child reading 2 that sits next to the 通知 icon. This picks out the
        // bell's badge rather than any other 2 on the feed.
        val badge = hasAnyChild(hasText("2")) and hasAnySibling(hasContentDescription("通知"))

        launchApp().use {
            // The badge count comes from the server after launch, so the test allows up to 20 s
            // for it to appear.
            rule.waitUntil(20_000) { rule.onAllNodes(badge).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("通知").performClick()
            rule.awaitText("甲$run 赞了你的帖子")
            rule.awaitText("写得真好 $run")
            // The title shows the unread count in full-width brackets.
            rule.awaitText("通知（2）")
            rule.onNodeWithContentDescription("全部已读").performClick()
            rule.awaitText("通知")
            rule.onNodeWithContentDescription("返回").performClick()
            // The bell must be back on screen before the badge's absence is asserted; otherwise
            // the check could pass during the screen change.
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("通知")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(badge).assertDoesNotExist()
        }
        // Confirms that the marking reached the server and not only the UI.
        assertEquals(0, b.call("GET", "api/notifications/unread-count")["count"]!!.jsonPrimitive.int)
    }
}
