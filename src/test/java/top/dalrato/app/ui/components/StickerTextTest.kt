/*
 * Renders StickerText with one known sticker and checks the result through Compose semantics. The
 * known token becomes an image labelled with the sticker's name, and the unknown token stays in
 * the text. A rule chain first registers the compose host activity with Robolectric's package
 * manager and only then starts the compose rule.
 */
package top.dalrato.app.ui.components

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.data.model.Sticker

/** 帖文/私信里的 `[s:ID]`：已知表情换成图，未知 ID 原样留在文字里。 */
@RunWith(RobolectricTestRunner::class)
class StickerTextTest {
    /**
     * This field is not a rule on its own: it runs only inside the chain below, so it starts after
     * the activity is registered.
     */
    private val compose = createComposeRule()

    // The host activity of createComposeRule is not in the app manifest, so it is registered first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun knownTokensBecomeImagesUnknownStayText() {
        val smile = Sticker(id = 1, name = "笑脸", imageUrl = "/stickers/1.png")
        compose.setContent { StickerText("你好[s:1]再见[s:9]", mapOf(1 to smile)) }
        compose.onNodeWithText("你好").assertIsDisplayed()
        compose.onNodeWithContentDescription("笑脸").assertIsDisplayed()
        // An exact match on "再见[s:9]" shows that the unknown token stays joined to the text before
        // it.
        compose.onNodeWithText("再见[s:9]").assertIsDisplayed()
    }
}
