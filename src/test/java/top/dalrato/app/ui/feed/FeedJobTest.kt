package top.dalrato.app.ui.feed

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.MainActivity
import top.dalrato.app.testing.Backend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FeedJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun feedShowsServerPostsNewestFirstAndPullToRefreshShowsANewOne() {
        Backend.ensureRunning()
        val run = System.nanoTime().toString().takeLast(6)
        val author = ServerAuthor("lin@campus.example", "lin12345")
        author.publish("较早的一条测试帖子 $run")
        author.publish("较新的一条测试帖子 $run")

        ActivityScenario.launch(MainActivity::class.java).use {
            awaitText("较新的一条测试帖子 $run")
            val older = rule.onNodeWithText("较早的一条测试帖子 $run").fetchSemanticsNode().boundsInRoot.top
            val newer = rule.onNodeWithText("较新的一条测试帖子 $run").fetchSemanticsNode().boundsInRoot.top
            assertTrue("newest post is listed first", newer < older)

            author.publish("启动之后才发的测试帖子 $run")
            // The feed list is the scrollable node that holds the sort tabs.
            rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("最新"))).performTouchInput {
                swipeDown(startY = height * 0.3f, endY = height * 0.9f)
            }
            awaitText("启动之后才发的测试帖子 $run")
        }
    }

    private fun awaitText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A seeded account that posts straight to the backend stand-in (set-up, not the job under test). */
    private class ServerAuthor(account: String, password: String) {
        private val cookies = mutableListOf<Cookie>()
        private val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@ServerAuthor.cookies += cookies }
            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies
        }).build()

        init {
            post("api/auth/login", JSONObject().put("account", account).put("password", password))
        }

        fun publish(content: String) = post("api/posts", JSONObject().put("content", content).put("category", "学习"))

        private fun post(path: String, body: JSONObject) {
            val request = Request.Builder().url("https://app.example/$path")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            client.newCall(request).execute().use { check(it.isSuccessful) { "$path: ${it.body?.string()}" } }
        }
    }
}
