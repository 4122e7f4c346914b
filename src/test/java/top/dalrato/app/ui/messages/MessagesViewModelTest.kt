package top.dalrato.app.ui.messages

import kotlinx.coroutines.runBlocking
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
class MessagesViewModelTest {

    /** B's list shows A's conversation unread; a new message arrives through the stream (the 10 s poll never fires here). */
    @Test
    fun conversationListShowsUnreadAndUpdatesFromStream() {
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val tag = System.nanoTime()
        val b = appLogin(Seed.JIE, Seed.JIE_PASSWORD)
        a.send(b, "第一条 $tag")
        val vm = MessagesViewModel(ServiceLocator.messageRepository, ServiceLocator.stickerRepository)
        awaitMain { vm.uiState.value.items.any { it.otherUser?.id == a.id } }
        val conversation = vm.uiState.value.items.first { it.otherUser?.id == a.id }
        assertEquals("第一条 $tag", conversation.lastMessage?.content)
        assertTrue(conversation.unreadCount >= 1)

        vm.start()
        try {
            Thread.sleep(2_000) // the stream connects
            a.send(b, "第二条 $tag")
            awaitMain(8_000) { vm.uiState.value.items.first { it.id == conversation.id }.lastMessage?.content == "第二条 $tag" }
        } finally {
            vm.stop()
        }
    }

    /** Unread counts: each message from the other side counts once; opening the chat clears that conversation. */
    @Test
    fun unreadCountRisesPerMessageAndDropsWhenChatIsRead() {
        val a = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        val me = appLogin(Seed.JIE, Seed.JIE_PASSWORD)
        val repository = ServiceLocator.messageRepository
        val before = runBlocking { repository.refreshUnreadCount(); repository.unreadCount.value }
        val conversationId = a.send(me, "未读一")
        a.send(me, "未读二")
        val afterSend = runBlocking { repository.refreshUnreadCount(); repository.unreadCount.value }
        assertEquals(before + 2, afterSend)

        val chat = ChatViewModel(conversationId, 0, null, repository, ServiceLocator.stickerRepository)
        awaitMain { !chat.uiState.value.isLoading }
        awaitMain { runBlocking { repository.conversations() }.first { it.id == conversationId }.unreadCount == 0 }
        val afterRead = runBlocking { repository.refreshUnreadCount(); repository.unreadCount.value }
        assertTrue(afterRead <= afterSend - 2)
    }
}
