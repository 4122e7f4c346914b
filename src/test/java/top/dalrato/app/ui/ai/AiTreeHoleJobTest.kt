/*
 * Drives the AI tree hole chat through the launched app as a freshly registered user. The user
 * reaches it from the 我的 tab, sends two messages and clears the conversation. Every step waits on
 * text the screen shows before going on. say types into the chat field and taps send, the same
 * input path a user takes.
 */
package top.dalrato.app.ui.ai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.shows

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AiTreeHoleJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun say(text: String) {
        // hasSetTextAction must match exactly one node, so the chat screen is expected to show a
        // single editable field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /** From the 我的 tab: the tree hole answers, hands over to a human on request, and clearing brings back the greeting. */
    @Test
    fun answersHandsOverToAHumanAndClears() {
        registerFresh("树洞${runId()}")
        launchApp().use {
            rule.awaitText("我的")
            rule.onNodeWithText("我的").performClick()
            rule.awaitText("AI 树洞")
            rule.onNodeWithText("AI 树洞").performScrollTo().performClick()
            // The greeting shows that the chat opened empty before the first message.
            rule.awaitText("你好呀，我是 AI 树洞", substring = true)

            say("最近考试好紧张")
            rule.awaitText("考试前紧张很正常", substring = true)

            say("我想找人工客服")
            rule.awaitText("已送达，人工客服会尽快回复你")
            // The handover shows in two places: a delivery notice, and a banner saying who is
            // answering now.
            rule.awaitText("当前由人工客服为你服务", substring = true)

            rule.onNodeWithContentDescription("清空对话").performClick()
            rule.onNodeWithText("清空").performClick()
            rule.awaitText("你好呀，我是 AI 树洞", substring = true)
            // awaitText only waits for text to appear, so the banner's disappearance after
            // clearing is polled for up to 10 seconds.
            rule.waitUntil(10_000) { !rule.shows("当前由人工客服为你服务", substring = true) }
        }
    }
}
