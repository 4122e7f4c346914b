package top.dalrato.app.ui.messages

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitMain
import top.dalrato.app.testing.registerFresh

/** The rules the conversation list and the chat rest on: merging pages, the first message, recalls, unread counts. */
@RunWith(RobolectricTestRunner::class)
class MessageRulesTest {

    private fun chat(conversationId: Int, otherUserId: Int = 0) =
        ChatViewModel(conversationId, otherUserId, null, ServiceLocator.messageRepository, ServiceLocator.stickerRepository)

    /** A new user A on the server and a new user B signed in to the app; returns A and B's id. */
    private fun twoUsers(): Pair<ServerUser, Int> {
        val a = registerFresh("甲").let { ServerUser(it.email!!, FRESH_PASSWORD) }
        return a to registerFresh("乙").id
    }

    /** CHAT_NEW: no conversation yet; the first message creates it and the history is loaded. */
    @Test
    fun firstMessageCreatesConversation() {
        val (a, _) = twoUsers()
        val vm = chat(0, otherUserId = a.id)
        assertEquals(false, vm.uiState.value.isLoading)
        vm.send("初次见面 ${System.nanoTime()}")
        awaitMain { vm.uiState.value.conversationId > 0 && !vm.uiState.value.isLoading && vm.uiState.value.messages.isNotEmpty() }
        assertEquals(a.id, vm.uiState.value.otherUserId)
        assertNotNull(runBlocking { ServiceLocator.messageRepository.conversations() }.firstOrNull { it.id == vm.uiState.value.conversationId })
    }

    /** Paging: older pages go before the loaded ones by the oldest-id cursor, newer ones are merged once, all in id order. */
    @Test
    fun olderPagesAndNewMessagesMergeInIdOrderWithoutRepeats() {
        val (a, b) = twoUsers()
        val conversationId = a.send(b, "翻页 0")
        repeat(24) { a.send(b, "翻页 ${it + 1}") }

        val vm = chat(conversationId)
        awaitMain { !vm.uiState.value.isLoading }
        val firstPage = vm.uiState.value.messages
        assertEquals(20, firstPage.size)
        assertTrue(vm.uiState.value.hasMore)
        vm.loadMore()
        awaitMain { !vm.uiState.value.isLoadingMore }
        val ids = vm.uiState.value.messages.map { it.id }
        assertEquals(25, ids.size)
        assertEquals(ids.sorted().distinct(), ids)
        assertEquals(firstPage.map { it.id }, ids.takeLast(20))

        // A poll after new messages appends only those newer than the newest loaded one.
        a.send(b, "翻页 新")
        vm.start()
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
            awaitMain { vm.uiState.value.messages.last().content == "翻页 新" }
        } finally {
            vm.stop()
        }
        val merged = vm.uiState.value.messages.map { it.id }
        assertEquals(merged.sorted().distinct(), merged)
        assertEquals(ids.size + 1, merged.size)
    }

    /** Only one's own messages can be recalled: the own one shows as recalled on both sides; the other's is refused and stays. */
    @Test
    fun onlyOwnMessagesCanBeRecalled() {
        val (a, b) = twoUsers()
        val conversationId = a.send(b, "别撤我")
        val vm = chat(conversationId)
        awaitMain { !vm.uiState.value.isLoading }
        val theirs = vm.uiState.value.messages.last()
        vm.recall(theirs)
        awaitMain { vm.uiState.value.transientMessage != null }
        assertEquals("只能撤回自己的消息", vm.uiState.value.transientMessage)
        assertEquals(theirs, vm.uiState.value.messages.last())

        vm.send("发错了")
        awaitMain { vm.uiState.value.messages.last().senderId == b }
        val mine = vm.uiState.value.messages.last()
        vm.recall(mine)
        awaitMain { vm.uiState.value.messages.last().isDeleted }
        assertTrue(a.history(conversationId).first { it.id == mine.id }.isDeleted)
    }

    /** Unread counts: each message from the other side counts once; opening the chat clears that conversation. */
    @Test
    fun unreadCountRisesPerMessageAndDropsWhenChatIsRead() {
        val (a, me) = twoUsers()
        val repository = ServiceLocator.messageRepository
        val conversationId = a.send(me, "未读一")
        a.send(me, "未读二")
        assertEquals(2, runBlocking { repository.refreshUnreadCount(); repository.unreadCount.value })

        val chat = chat(conversationId)
        awaitMain { !chat.uiState.value.isLoading }
        awaitMain { runBlocking { repository.conversations() }.single().unreadCount == 0 }
        assertEquals(0, runBlocking { repository.refreshUnreadCount(); repository.unreadCount.value })
    }
}
