package top.dalrato.app.ui.notifications

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.appLogin
import top.dalrato.app.testing.awaitMain

@RunWith(RobolectricTestRunner::class)
class NotificationsViewModelTest {

    /** A likes and comments on B's post: B's list shows both with the post id; one, then all, are marked read. */
    @Test
    fun likeAndCommentShowUpAndAreMarkedRead() {
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val author = ServerUser(Seed.JIE, Seed.JIE_PASSWORD)
        val postId = author.call("GET", "api/posts?category=%E8%A1%A8%E7%99%BD&pageSize=100")["posts"]!!.jsonArray
            .map { it.jsonObject }.first { it["authorId"]?.jsonPrimitive?.int == author.id }["id"]!!.jsonPrimitive.int
        if (!a.call("POST", "api/posts/$postId/like")["liked"]!!.jsonPrimitive.boolean) a.call("POST", "api/posts/$postId/like")
        val comment = "写得真好 ${System.nanoTime()}"
        a.call("POST", "api/posts/$postId/comments", """{"content":"$comment"}""")
        appLogin(Seed.JIE, Seed.JIE_PASSWORD)

        val vm = NotificationsViewModel(ServiceLocator.notificationRepository)
        awaitMain { !vm.uiState.value.isLoading }
        val (commented, liked) = vm.uiState.value.items.take(2)
        assertEquals("有人评论了你的帖子", commented.title)
        assertEquals(comment, commented.content)
        assertEquals("小林 赞了你的帖子", liked.title)
        assertEquals(listOf(postId, postId), listOf(commented.postId, liked.postId))
        val unread = vm.uiState.value.unreadCount
        assertTrue(unread >= 2)

        vm.markRead(commented.id)
        awaitMain { vm.uiState.value.items.first().isRead }
        assertEquals(unread - 1, vm.uiState.value.unreadCount)
        vm.markAllRead()
        awaitMain { vm.uiState.value.items.all { it.isRead } }
        assertEquals(0, vm.uiState.value.unreadCount)
        runBlocking { ServiceLocator.notificationRepository.refreshUnreadCount() }
        assertEquals(0, ServiceLocator.notificationRepository.unreadCount.value)
    }

    /** Page cursors: more pages append without repeats in server order; refresh starts again from page 1. */
    @Test
    fun pagesAppendInOrderAndRefreshStartsOver() {
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val b = appLogin(Seed.JIE, Seed.JIE_PASSWORD)
        repeat(21) { a.send(b, "通知翻页 $it") }

        val vm = NotificationsViewModel(ServiceLocator.notificationRepository)
        awaitMain { !vm.uiState.value.isLoading }
        assertEquals(20, vm.uiState.value.items.size)
        assertTrue(vm.uiState.value.hasMore)
        vm.loadMore()
        awaitMain { !vm.uiState.value.isLoadingMore }
        val ids = vm.uiState.value.items.map { it.id }
        assertTrue(ids.size > 20)
        assertEquals(ids.sortedDescending().distinct(), ids)

        vm.refresh()
        awaitMain { !vm.uiState.value.isRefreshing }
        assertEquals(ids.take(20), vm.uiState.value.items.map { it.id })
    }
}
