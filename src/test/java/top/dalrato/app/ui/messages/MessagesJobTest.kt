/*
 * Runs one conversation between two freshly registered users: A is driven on the server as a
 * ServerUser, and B is signed in to the launched app. The test waits for the badge on B's 消息 tab,
 * opens the list, then has A send a second message once the notifications stream is up. It expects
 * both the conversation row and the tab to count 2, after which B opens the chat and replies.
 * After the app closes, every message A sent must be marked read.
 */
package top.dalrato.app.ui.messages

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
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
class MessagesJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A writes to B: from the start B's 消息 tab shows a badge of 1 and lists it unread (the second message comes in live) and the tab's badge counts 2;
     * B opens it, reads both and replies.
     */
    @Test
    fun conversationShowsUnreadThenIsReadAndAnswered() {
        val run = runId()
        val a = registerFresh("甲$run").let { ServerUser(it.email!!, FRESH_PASSWORD) }
        val b = registerFresh("乙$run")
        val conversationId = a.send(b.id, "你好 $run")

        launchApp().use {
            // The match needs one clickable node holding both 消息 and 1, so it is the tab whose
            // badge shows one unread message.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("消息") and hasText("1") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("消息").performClick()
            rule.awaitText("你好 $run")
            Thread.sleep(1_500) // the notifications stream connects
            a.send(b.id, "在吗 $run")
            rule.awaitText("在吗 $run")
            // The conversation row, found by A's nickname, must carry the unread count 2 after the
            // live message arrives.
            rule.onNode(hasText("甲$run") and hasText("2")).assertExists()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("消息") and hasText("2") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }

            rule.onNodeWithText("甲$run").performClick()
            rule.awaitText("你好 $run")
            rule.awaitText("在吗 $run")
            // The chat screen has a single text field, so the matcher needs no label.
            rule.onNode(hasSetTextAction()).performTextInput("收到 $run")
            rule.onNodeWithContentDescription("发送").performClick()
            rule.waitUntil(10_000) { a.history(conversationId).any { it.content == "收到 $run" } }
        }
        assertTrue(a.history(conversationId).filter { it.senderId == a.id }.all { it.isRead })
    }
}
