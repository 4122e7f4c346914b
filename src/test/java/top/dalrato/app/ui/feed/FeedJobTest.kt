package top.dalrato.app.ui.feed

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FeedJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun feedShowsServerPostsNewestFirstAndPullToRefreshShowsANewOne() {
        val run = System.nanoTime().toString().takeLast(6)
        val author = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        author.publish("较早的一条测试帖子 $run")
        author.publish("较新的一条测试帖子 $run")

        launchApp().use {
            rule.awaitText("较新的一条测试帖子 $run")
            val older = rule.onNodeWithText("较早的一条测试帖子 $run").fetchSemanticsNode().boundsInRoot.top
            val newer = rule.onNodeWithText("较新的一条测试帖子 $run").fetchSemanticsNode().boundsInRoot.top
            assertTrue("newest post is listed first", newer < older)

            author.publish("启动之后才发的测试帖子 $run")
            // The feed list is the scrollable node that holds the sort tabs.
            rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("最新"))).performTouchInput {
                swipeDown(startY = height * 0.3f, endY = height * 0.9f)
            }
            rule.awaitText("启动之后才发的测试帖子 $run")
        }
    }
}
