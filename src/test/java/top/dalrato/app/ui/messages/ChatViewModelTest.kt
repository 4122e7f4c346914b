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
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.appLogin
import top.dalrato.app.testing.awaitMain

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {

    private fun chat(conversationId: Int, otherUserId: Int = 0) =
        ChatViewModel(conversationId, otherUserId, null, ServiceLocator.messageRepository, ServiceLocator.stickerRepository)

    /** B opens A's conversation, reads both messages, replies with text and a sticker, sees A's next message live, recalls the reply. */
    @Test
    fun chatReadsRepliesReceivesAndRecalls() {
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val b = appLogin(Seed.JIE, Seed.JIE_PASSWORD)
        val tag = System.nanoTime()
        val conversationId = a.send(b, "你好 $tag")
        a.send(b, "在吗 $tag")

        val vm = chat(conversationId)
        awaitMain { !vm.uiState.value.isLoading }
        assertEquals(listOf("你好 $tag", "在吗 $tag"), vm.uiState.value.messages.takeLast(2).map { it.content })
        assertEquals(a.id, vm.uiState.value.otherUserId)
        assertTrue(vm.uiState.value.canReply)

        vm.send("收到 [s:1] $tag")
        awaitMain { vm.uiState.value.messages.lastOrNull()?.content == "收到 [s:1] $tag" }
        val reply = vm.uiState.value.messages.last()
        assertEquals(b, reply.senderId)
        // A sees the reply and that B read both messages.
        val history = a.history(conversationId)
        assertTrue(history.any { it.content == "收到 [s:1] $tag" })
        assertTrue(history.filter { it.senderId == a.id && it.content.endsWith("$tag") }.all { it.isRead })

        vm.start()
        try {
            Thread.sleep(2_000) // the stream connects
            a.send(b, "再来一条 $tag")
            awaitMain(8_000) { vm.uiState.value.messages.last().content == "再来一条 $tag" }
        } finally {
            vm.stop()
        }

        vm.recall(reply)
        awaitMain { vm.uiState.value.messages.first { it.id == reply.id }.isDeleted }
        assertTrue(a.history(conversationId).first { it.id == reply.id }.isDeleted)
    }

    /** CHAT_NEW: no conversation yet; the first message creates it and the history is loaded. */
    @Test
    fun firstMessageCreatesConversation() {
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        appLogin(Seed.JIE, Seed.JIE_PASSWORD)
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
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val b = appLogin(Seed.JIE, Seed.JIE_PASSWORD)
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
        assertTrue(ids.size > 20)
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

    /** Only one's own messages can be recalled: the server refuses the other's and the message stays. */
    @Test
    fun recallingTheOtherUsersMessageFailsAndKeepsIt() {
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val b = appLogin(Seed.JIE, Seed.JIE_PASSWORD)
        val conversationId = a.send(b, "别撤我 ${System.nanoTime()}")
        val vm = chat(conversationId)
        awaitMain { !vm.uiState.value.isLoading }
        val theirs = vm.uiState.value.messages.last()
        vm.recall(theirs)
        awaitMain { vm.uiState.value.transientMessage != null }
        assertEquals("只能撤回自己的消息", vm.uiState.value.transientMessage)
        assertEquals(theirs, vm.uiState.value.messages.last())
        vm.consumeMessage()
        assertEquals(null, vm.uiState.value.transientMessage)
    }
}
