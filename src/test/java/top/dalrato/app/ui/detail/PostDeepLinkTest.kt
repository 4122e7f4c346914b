package top.dalrato.app.ui.detail

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.withComposeHost
import top.dalrato.app.ui.navigation.Routes

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PostDeepLinkTest {
    private val rule = createComposeRule()

    @get:Rule
    val rules = withComposeHost(rule)

    @Before
    fun startBackend() = Backend.ensureRunning()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aSlugOpensThePostsDetailAndAnUnknownSlugSaysSo() {
        val run = runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        val postId = lin.publish("用链接打开的测试帖子 $run")
        lin.publish("另一条链接测试帖子 $run")
        val slug = runBlocking { ServiceLocator.postRepository.fetchDetail(postId) }.slug

        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Routes.SEARCH) { postRoutes(ServiceLocator.dependencies(), nav) }
        }
        rule.runOnIdle { nav.navigate(Routes.postDeepLink(slug)) }
        rule.waitUntil(20_000) { shows("用链接打开的测试帖子 $run") }
        // The resolver's page is replaced by the detail, so back returns to where the link was opened.
        rule.runOnIdle { assertEquals(listOf(Routes.SEARCH, Routes.POST_DETAIL), nav.currentBackStack.value.mapNotNull { it.destination.route }) }

        rule.runOnIdle { nav.navigate(Routes.postDeepLink("no-such-$run")) }
        rule.waitUntil(20_000) { shows("帖子不存在") && shows("返回首页") }
    }
}
