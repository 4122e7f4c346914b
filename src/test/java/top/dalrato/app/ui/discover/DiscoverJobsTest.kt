package top.dalrato.app.ui.discover

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.withComposeHost
import top.dalrato.app.ui.detail.postRoutes
import top.dalrato.app.ui.navigation.Routes

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DiscoverJobsTest {
    private val rule = createComposeRule()

    @get:Rule
    val rules = withComposeHost(rule)

    @Before
    fun startBackend() = Backend.ensureRunning()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTagPageListsThatTagsPostsNewestFirst() {
        val run = runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        val older = lin.publish("标签页测试帖子（早）$run", tags = "标签$run")
        val newer = lin.publish("标签页测试帖子（晚）$run", tags = "标签$run 其他")
        lin.publish("不带这个标签的测试帖子 $run")
        val vm = TagPostsViewModel("标签$run", ServiceLocator.postRepository, ServiceLocator.stickerRepository)
        val state = vm.uiState.awaitUntil { !it.isLoading && it.stickers.isNotEmpty() }
        assertEquals("标签$run", state.tag)
        assertEquals(listOf(newer, older), state.posts.map { it.id })
    }

    @Test
    fun theSuccessWallListsOnlySuccessfulConfessions() {
        val vm = SuccessWallViewModel(ServiceLocator.postRepository, ServiceLocator.stickerRepository)
        val state = vm.uiState.awaitUntil { !it.isLoading }
        assertTrue(state.posts.isNotEmpty() && state.posts.all { it.isSuccess })
    }

    @Test
    fun trendsShowTheTopTenChartAndTheRanking() {
        val run = runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        repeat(2) { lin.publish("趋势测试帖子 $it 号 $run", tags = "趋势$run") }
        // Older runs' tags may outnumber this one, so the check is on whatever trend leads.
        val top = runBlocking { ServiceLocator.homeWidgetRepository.trends() }.first()
        rule.setContent { TrendScreen(ServiceLocator.homeWidgetRepository, onBack = {}, onTagClick = {}) }
        rule.waitUntil(20_000) { shows("热度前十") && shows("#${top.tag}") && shows("${top.count} 帖") }
    }

    @Test
    fun theDiscoverTabShowsHotTagsAndItsRandomButtonOpensAPost() {
        val run = runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        repeat(2) { lin.publish("发现页热门标签测试 $it 号 $run", tags = "热门$run") }
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Routes.DISCOVER) { postRoutes(ServiceLocator.dependencies(), nav) }
        }
        rule.waitUntil(20_000) { shows("热门标签") && shows("话题趋势榜") }
        rule.onNodeWithText("随便看看").performClick()
        rule.waitUntil(20_000) { rule.runOnIdle { nav.currentDestination?.route } == Routes.POST_DETAIL && shows("帖子详情") }
    }
}
