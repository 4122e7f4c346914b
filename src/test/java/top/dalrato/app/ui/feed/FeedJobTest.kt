/*
 * Drives the feed through the launched app and through FeedViewModel directly. The first test
 * publishes two posts as a server user, checks their order on screen, then publishes a third and
 * expects pull-to-refresh to bring it in. The second test writes an announcement-popup record,
 * empties the in-process set by reflection, and reads the record back for two day keys. The third
 * test builds the view model on a scripted Retrofit that can hold back page-2 replies, so the old
 * sort's next page is still pending while the sort changes.
 */
package top.dalrato.app.ui.feed

import android.app.Application
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.core.net.HeldReply
import top.dalrato.app.core.net.answeringApp
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.CheckInApi
import top.dalrato.app.data.api.HomeWidgetApi
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.cache.AppDatabase
import top.dalrato.app.data.repository.CheckInRepository
import top.dalrato.app.data.repository.HomeWidgetRepository
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FeedJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun feedShowsServerPostsNewestFirstAndPullToRefreshShowsANewOne() {
        // The last six digits of the clock tag this run's posts, so posts left on the server by
        // earlier runs never match the awaited texts.
        val run = System.nanoTime().toString().takeLast(6)
        val author = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        author.publish("较早的一条测试帖子 $run")
        author.publish("较新的一条测试帖子 $run")

        launchApp().use {
            rule.awaitText("较新的一条测试帖子 $run")
            // A smaller top edge in root coordinates means higher on screen, so the newer post
            // must have the smaller value.
            val older = rule.onNodeWithText("较早的一条测试帖子 $run").fetchSemanticsNode().boundsInRoot.top
            val newer = rule.onNodeWithText("较新的一条测试帖子 $run").fetchSemanticsNode().boundsInRoot.top
            assertTrue("newest post is listed first", newer < older)

            author.publish("启动之后才发的测试帖子 $run")
            // The feed list is the scrollable node that holds the sort tabs.
            rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("最新"))).performTouchInput {
                // Dragging from 30% to 90% of the list's height pulls down from inside the list,
                // which is the gesture that triggers a refresh and brings in the post published
                // after launch.
                swipeDown(startY = height * 0.3f, endY = height * 0.9f)
            }
            rule.awaitText("启动之后才发的测试帖子 $run")
        }
    }

    /** The announcement popup recorded today stays shown after a restart; on another day it shows again. */
    @Test
    fun announcementPopupOncePerDayAcrossRestarts() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        SecurePrefs(context).markAnnouncementPopupShown(5, "2025-01-02")
        // A restart empties the in-process record (a private static set).
        (SecurePrefs::class.java.getDeclaredField("popupShownThisSession").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        // Each check uses a new SecurePrefs instance and the static set is now empty, so a true
        // here comes from the stored record; the next line shows that the record is bound to the
        // day key it was written with.
        assertTrue(SecurePrefs(context).wasAnnouncementPopupShown(5, "2025-01-02"))
        assertFalse(SecurePrefs(context).wasAnnouncementPopupShown(5, "2025-01-03"))
    }

    /** A next page still loading for the old sort is dropped, and the new sort's next page is page 2. */
    @Test
    fun anOldSortsNextPageIsNotAppendedToTheNewSort() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Holds back every request whose page parameter is 2 until release(), so the first
        // loadMore stays in flight across the sort switch.
        val held = HeldReply { it.url.queryParameter("page") == "2" }
        val retrofit = answeringApp(held) { request ->
            val page = request.url.queryParameter("page")
            // Each reply echoes the request: the post id is the page number, or 0 when there is
            // none, and the content is the sort parameter followed by the page, so hot1 is page 1
            // of the hot sort; hasMore is always true, so loadMore is never refused for lack of
            // pages.
            200 to """{"posts":[{"id":${page ?: 0},"content":"${request.url.queryParameter("sort")}$page"}],"hasMore":true}"""
        }
        val vm = FeedViewModel(
            PostRepository(retrofit.create(PostApi::class.java), Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().postCacheDao(), appJson),
            HomeWidgetRepository(retrofit.create(HomeWidgetApi::class.java), appJson),
            CheckInRepository(retrofit.create(CheckInApi::class.java), appJson),
            StickerRepository(retrofit.create(StickerApi::class.java), appJson),
            isLoggedIn = false,
        )
        vm.uiState.awaitUntil { it.posts.isNotEmpty() }
        vm.loadMore()
        vm.switchSort(FeedViewModel.SORT_HOT)
        vm.uiState.awaitUntil { it.posts.map { post -> post.content } == listOf("hot1") }
        // Releasing lets the old sort's page 2 arrive after the switch; the final list must leave
        // it out, and the new sort's loadMore must ask for page 2, giving hot2, not page 3.
        held.release()
        vm.loadMore()
        val state = vm.uiState.awaitUntil { !it.isLoadingMore }
        assertEquals(listOf("hot1", "hot2"), state.posts.map { it.content })
    }
}
