/*
 * Sends post links into the running MainActivity the way the system does for a singleTop activity,
 * then follows what the UI shows. The seed user Lin publishes two posts over the API. The slug of
 * one post is read back from the post endpoint and turned into a link by
 * PushMessageRouter.postUri. A made-up slug checks the not-found page and its way back home.
 */
package top.dalrato.app.ui.detail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.MainActivity
import top.dalrato.app.push.PushMessageRouter
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.shows

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PostDeepLinkTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** What the system does when a link reaches the running (singleTop) activity. */
    private fun MainActivity.receive(link: String) {
        val launched = intent
        // onNewIntent is protected, so it is reached by reflection and made accessible. It is then
        // called with a VIEW intent for the link.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(this, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // ActivityScenario knows its activity by the launching intent, which onNewIntent replaced.
        intent = launched
    }

    /** A link reaching the running app (onNewIntent) opens its post; back returns to the feed; an unknown slug leads home. */
    @Test
    fun aLinkWhileTheAppRunsOpensThePostAndAnUnknownOneLeadsHome() {
        val run = runId()
        val lin = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        lin.publish("另一条链接测试帖子 $run")
        // publish returns the new post's id, and a GET for that id gives its slug.
        val slug = lin.call("GET", "api/posts/${lin.publish("用链接打开的测试帖子 $run")}")["slug"]!!.jsonPrimitive.content
        launchApp().use { scenario ->
            rule.awaitText("另一条链接测试帖子 $run")
            scenario.onActivity { it.receive(PushMessageRouter.postUri(slug)) }
            // Both the detail title and this run's post text must show, so the detail page opened
            // for the linked post.
            rule.waitUntil(20_000) { rule.shows("帖子详情") && rule.shows("用链接打开的测试帖子 $run") }
            rule.onNodeWithContentDescription("返回").performClick()
            rule.waitUntil(20_000) { !rule.shows("帖子详情") && rule.shows("另一条链接测试帖子 $run") }

            // The slug carries this run's id and was never published, so no post can match it.
            scenario.onActivity { it.receive(PushMessageRouter.postUri("no-such-$run")) }
            rule.awaitText("帖子不存在")
            rule.onNodeWithText("返回首页").performClick()
            // Leaving the not-found page returns to the feed, where the other post shows again.
            rule.waitUntil(20_000) { !rule.shows("帖子不存在") && rule.shows("另一条链接测试帖子 $run") }
        }
    }
}
