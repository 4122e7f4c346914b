package top.dalrato.app.ui.ai

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.appLogin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AiTreeHoleScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun awaitText(text: String, shown: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    private fun say(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /** The tree hole answers, hands over to a human on request, and clearing brings back the greeting. */
    @Test
    fun answersHandsOverToAHumanAndClears() {
        appLogin(Seed.LIN, Seed.LIN_PASSWORD)
        ServerUser(Seed.LIN, Seed.LIN_PASSWORD).call("DELETE", "api/ai/chat")
        // The screen alone in a plain activity (the manifest declares only MainActivity).
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { AiTreeHoleScreen(ServiceLocator.aiApi, onBack = {}) } }
            awaitText("你好呀，我是 AI 树洞")

            say("最近考试好紧张")
            awaitText("考试前紧张很正常")

            say("我想找人工客服")
            awaitText("已送达，人工客服会尽快回复你")
            awaitText("当前由人工客服为你服务")

            rule.onNodeWithContentDescription("清空对话").performClick()
            rule.onNodeWithText("清空").performClick()
            awaitText("你好呀，我是 AI 树洞")
            awaitText("当前由人工客服为你服务", shown = false)
        }
    }
}
