/*
 * Checks the detail screen's comment helpers and its comment paging. updateComment and
 * removeCommentTree are tested on a nested tree, and isWithinWindow on edit and delete time
 * limits. The view-model tests check what happens when a reply arrives for a sort that is no
 * longer chosen. They build PostDetailViewModel over answeringApp with a HeldReply, an in-memory
 * Room cache and SecurePrefs, so one chosen request can be held until release() and land out of
 * order.
 */
package top.dalrato.app.ui.detail

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.core.net.HeldReply
import top.dalrato.app.core.net.answeringApp
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.ConfigApi
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.cache.AppDatabase
import top.dalrato.app.data.model.Comment
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.testing.awaitUntil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentRulesTest {
    /**
     * Comment 1's subtree holds 1, 11, 12 and 121, and comment 12's subtree holds 12 and 121,
     * which gives the removal counts of 4 and 2.
     */
    private val tree = listOf(
        Comment(1, replies = listOf(Comment(11), Comment(12, replies = listOf(Comment(121))))),
        Comment(2),
    )

    @Test
    fun updateAndRemoveReachNestedRepliesAndCountTheWholeSubtree() {
        val updated = tree.updateComment(121) { it.copy(content = "改") }
        assertEquals("改", updated[0].replies[1].replies[0].content)
        // A branch the update does not reach comes back equal to the original.
        assertEquals(tree[1], updated[1])

        val (withoutTop, removedTop) = tree.removeCommentTree(1)
        assertEquals(listOf(2), withoutTop.map { it.id })
        assertEquals(4, removedTop)

        val (withoutReply, removedReply) = tree.removeCommentTree(12)
        assertEquals(listOf(11), withoutReply[0].replies.map { it.id })
        assertEquals(2, removedReply)
        // An id that is not in the tree removes nothing and counts 0.
        assertEquals(0, tree.removeCommentTree(99).second)
    }

    @Test
    fun editAndDeleteWindowsCountFromCreationAndZeroOrUnknownSetsNoLimit() {
        val created = "2026-12-16T10:00:00Z"
        val at = { minute: Int -> java.time.Instant.parse(created).toEpochMilli() + minute * 60_000L }
        // The window is 10 minutes from 10:00. At 10:09 the comment is still inside it; at exactly
        // 10:10 it is outside, so the end is exclusive.
        assertTrue(isWithinWindow(created, 10, at(9)))
        assertFalse(isWithinWindow(created, 10, at(10)))
        // A limit of 0 and an unknown limit both allow any age, here 600 minutes.
        assertTrue(isWithinWindow(created, 0, at(600)))
        assertTrue(isWithinWindow(created, null, at(600)))
    }

    /** Post 1's detail over answers where each comment reads its request's sort and page ("hot1"). */
    private fun detail(held: HeldReply): PostDetailViewModel {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val retrofit = answeringApp(held) { request ->
            val page = request.url.queryParameter("page")
            // Each reply encodes its request: sort newest with page 1 yields a comment with id 1
            // and content "newest1". Without a page parameter the id is 0.
            200 to """{"id":1,"hasMore":true,"comments":[{"id":${page ?: 0},"content":"${request.url.queryParameter("sort")}$page"}]}"""
        }
        // Each view model gets a new in-memory database, so no cached post carries over between
        // tests.
        val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().postCacheDao()
        return PostDetailViewModel(
            1,
            PostRepository(retrofit.create(PostApi::class.java), dao, appJson),
            StickerRepository(retrofit.create(StickerApi::class.java), appJson),
            ConfigRepository(retrofit.create(ConfigApi::class.java), SecurePrefs(context), appJson),
        )
    }

    /** A first page still loading for the old sort does not overwrite the newly chosen sort's comments. */
    @Test
    fun anOldSortsFirstPageDoesNotOverwriteTheNewSort() {
        // Only hot-sorted requests are held, so the newest load can finish while a hot page still
        // waits.
        val held = HeldReply { it.url.queryParameter("sort") == DetailUiState.SORT_HOT }
        val vm = detail(held)
        vm.switchCommentSort(DetailUiState.SORT_NEWEST)
        vm.uiState.awaitUntil { !it.commentsLoading }
        // Released only after the newest page is in, the hot page arrives late. The assertion
        // shows it did not replace newest1.
        held.release()
        assertEquals(listOf("newest1"), vm.uiState.value.comments.map { it.content })
    }

    /** A next page still loading for the old sort is dropped, and the new sort's next page is page 2. */
    @Test
    fun anOldSortsNextPageIsNotAppendedToTheNewSort() {
        // Only page 2 is held, so first pages load but the old sort's next page stays pending
        // through the switch.
        val held = HeldReply { it.url.queryParameter("page") == "2" }
        val vm = detail(held)
        vm.uiState.awaitUntil { it.comments.isNotEmpty() }
        vm.loadMoreComments()
        vm.switchCommentSort(DetailUiState.SORT_NEWEST)
        vm.uiState.awaitUntil { !it.commentsLoading }
        held.release()
        // With the held page dropped, this request asks for newest page 2, which appends "newest2"
        // after "newest1".
        vm.loadMoreComments()
        val state = vm.uiState.awaitUntil { !it.isLoadingMoreComments }
        assertEquals(listOf("newest1", "newest2"), state.comments.map { it.content })
    }
}
