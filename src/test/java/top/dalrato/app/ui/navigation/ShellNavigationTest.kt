/*
 * Checks navigation at two levels. ShellNavigationTest launches MainActivity with VIEW intents
 * built by PushMessageRouter and waits, against the running backend, for the screen each link
 * should reach. TabSwitchTest drives switchTabByDelta on a bare NavHostController whose graph
 * holds only empty destinations, so it checks just routes and the back stack.
 */
package top.dalrato.app.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.MainActivity
import top.dalrato.app.ServiceLocator
import top.dalrato.app.push.PushMessageRouter
import top.dalrato.app.testing.Backend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellNavigationTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Starts MainActivity as a link would: an ACTION_VIEW intent carrying the link as data and
     * aimed explicitly at the activity.
     */
    private fun launch(link: String) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java),
    )

    /**
     * With substring = true, a node only needs to contain the text being looked for.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pushLinksOpenThePostAndAGuestsNotificationsLinkLandsOnLoginAfterThe401() {
        Backend.ensureRunning()
        // Takes the first post of the server's latest feed page, so the link points at a post that
        // exists.
        val post = runBlocking { ServiceLocator.postRepository.refreshFirstPage("latest", null, false) }.posts.first()
        launch(PushMessageRouter.postUri(post.slug)).use {
            rule.waitUntil(20_000) { shows(post.content.take(12)) && shows("帖子详情") }
        }
        // The notifications page asks the server as a guest; its 401 sends the app to the login route.
        launch(PushMessageRouter.notificationsUri()).use {
            // Requiring that 最新 is absent rules out the feed still being on screen while some
            // other node reads 登录.
            rule.waitUntil(20_000) { shows("登录") && !shows("最新") }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class TabSwitchTest {
    @Test
    fun switchTabByDeltaMovesAlongTheTabsAndStopsAtTheEnds() {
        val nav = NavHostController(ApplicationProvider.getApplicationContext())
        // A ComposeNavigator has to be registered before composable destinations can be built into
        // the graph.
        nav.navigatorProvider.addNavigator(ComposeNavigator())
        nav.graph = nav.createGraph(startDestination = Routes.FEED) {
            (Routes.TOP_LEVEL + Routes.SEARCH).forEach { route -> composable(route) {} }
        }
        // This is the tab order switchTabByDelta walks through, taken as it is from
        // Routes.TOP_LEVEL.
        val order = Routes.TOP_LEVEL.toList()
        fun swipe(delta: Int): String? {
            switchTabByDelta(nav.currentDestination?.route, order, nav, delta)
            return nav.currentDestination?.route
        }
        // On the first tab, -1 keeps the feed and does not wrap around.
        assertEquals(Routes.FEED, swipe(-1))
        assertEquals(Routes.DISCOVER, swipe(1))
        assertEquals(Routes.MESSAGES, swipe(1))
        assertEquals(Routes.PROFILE, swipe(1))
        // On the last tab, +1 stays on PROFILE.
        assertEquals(Routes.PROFILE, swipe(1))
        // The feed stays at the bottom of the stack, so back from any tab leads home.
        assertEquals(listOf(Routes.FEED, Routes.PROFILE), nav.currentBackStack.value.mapNotNull { it.destination.route })
        nav.navigate(Routes.SEARCH)
        // From SEARCH, which is not in the tab order, a swipe leaves the route unchanged.
        assertEquals(Routes.SEARCH, swipe(1))
    }
}
