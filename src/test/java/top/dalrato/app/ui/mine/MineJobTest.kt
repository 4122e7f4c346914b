package top.dalrato.app.ui.mine

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.runId
import top.dalrato.app.ui.login.tap

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MineJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** My page: stats and my post, a favourite moved into a folder (which it says), shown there and removed, the follower count opening the followers list. */
    @Test
    fun myPageShowsStatsPostsFoldersAndFollowers() {
        val run = runId()
        val fan = freshUser("粉$run")
        val me = freshUser("我$run")
        me.publish("我的页帖子 $run")
        me.call("POST", "api/posts/${fan.publish("想收藏的帖子 $run")}/favorite")
        fan.call("POST", "api/follows/${me.id}")
        // Made on the server: under Robolectric a text field in any Compose Dialog keeps Compose from ever idling.
        me.call("POST", "api/user/favorites/folders", """{"name":"想再看"}""")

        launchApp().use {
            rule.openMine()
            rule.awaitText("我的数据")
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("我的页帖子 $run"))
            rule.onNodeWithText("我的收藏").performClick()
            rule.awaitText("想收藏的帖子 $run")
            rule.awaitText("想再看 0")
            rule.tap("移动到分组") // through its click action: at the list's end it can sit under the bottom bar
            rule.tap("想再看")
            rule.awaitText("已移动到分组")
            rule.awaitText("想再看 1")
            rule.onNodeWithText("全部").performClick()
            rule.onNodeWithText("想再看 1").performClick()
            rule.awaitText("想收藏的帖子 $run")
            Thread.sleep(1_000) // the folder's own list (the same post) arrives; later it would bring the post back
            rule.tap("取消收藏") // through its click action: the snackbar may still cover it
            rule.awaitText("这里还没有收藏")

            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            rule.onNodeWithText("粉丝").performClick()
            rule.awaitText("我的粉丝")
            rule.awaitText("粉$run")
        }
    }
}
