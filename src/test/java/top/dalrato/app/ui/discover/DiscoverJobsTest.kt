package top.dalrato.app.ui.discover

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.core.net.ApiClient
import top.dalrato.app.core.net.PersistentCookieJar
import top.dalrato.app.core.net.answering
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.cache.AppDatabase
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.launchComposeHost
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.shows

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DiscoverJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun open(entry: String) {
        // The hot tags arrive after the page shows.
        rule.waitUntil(20_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(entry)) }.isSuccess }
        // Through the click action: a node scrolled just into view may sit under the bottom bar.
        rule.onNodeWithText(entry).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    /** The Discover tab: its hottest tag opens that tag's page, then trends, the success wall and a random post. */
    @Test
    fun discoverOpensAHotTagTrendsTheSuccessWallAndARandomPost() {
        val run = runId()
        val lin = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        // One post more than the hottest tag has, so this run's tag leads both the hot tags and the trends.
        val hottest = lin.call("GET", "api/trends")["trends"]!!.jsonArray.maxOf { it.jsonObject["count"]!!.jsonPrimitive.int }
        val count = hottest + 1
        repeat(count) { lin.publish("发现页热门标签测试第 $it 条 $run", tags = "热门$run") }
        lin.publish("不带这个标签的测试帖子 $run")
        launchApp().use {
            rule.awaitText("发现")
            rule.onNodeWithText("发现").performClick()
            open("#热门$run")
            rule.awaitText("发现页热门标签测试第 ${count - 1} 条 $run")
            assertTrue(rule.shows("发现页热门标签测试第 ${count - 2} 条 $run") && !rule.shows("不带这个标签的测试帖子 $run"))
            back()

            open("话题趋势榜")
            rule.awaitText("热度前十")
            rule.awaitText("$count 帖")
            assertTrue(rule.shows("#热门$run"))
            back()

            open("成功墙")
            rule.awaitText("表白成功啦！谢谢树洞，我们周末一起去看了晚霞。")
            back()

            open("随便看看")
            rule.awaitText("帖子详情")
        }
    }

    /** A failed next page of the success wall shows its error and is asked for once, not again and again. */
    @Test
    fun aFailedSuccessWallPageIsNotAskedForAgainAndAgain() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val pageTwo = AtomicInteger()
        val retrofit = ApiClient(PersistentCookieJar(SecurePrefs(app))).answering { request ->
            if (request.url.queryParameter("page") != "2") 200 to """{"posts":[{"id":1,"content":"第一页的成功故事"}],"hasMore":true}"""
            else 500.also { pageTwo.incrementAndGet() } to """{"error":"第二页没取到"}"""
        }
        val posts = PostRepository(retrofit.create(PostApi::class.java), Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build().postCacheDao(), appJson)
        launchComposeHost().use { scenario ->
            scenario.onActivity { it.setContent { SuccessWallScreen(posts, StickerRepository(retrofit.create(StickerApi::class.java), appJson), {}, {}, {}) } }
            // The effects run on the rule's idling, not in waitUntil: about a second of it.
            repeat(25) { Thread.sleep(40); rule.waitForIdle() }
            assertEquals(1, pageTwo.get())
            assertTrue(rule.shows("第二页没取到"))
        }
    }
}
