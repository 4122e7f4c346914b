/*
 * Runs NotificationsViewModel against the live backend after 21 notifications are sent between two
 * new users. Paging, refresh and the unread count are all checked through the ViewModel's state.
 * Every action is followed by awaitMain because its result arrives asynchronously.
 */
package top.dalrato.app.ui.notifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitMain
import top.dalrato.app.testing.registerFresh

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {

    /** Page cursors: more pages append without repeats in server order; refresh starts again from page 1; one marked read counts one less. */
    @Test
    fun pagesAppendInOrderRefreshStartsOverAndOneReadCountsOneLess() {
        val a = registerFresh("甲").let { ServerUser(it.email!!, FRESH_PASSWORD) }
        val b = registerFresh("乙").id
        // 21 is one more than the 20 items of the first page, so exactly one item has to come from
        // loadMore.
        repeat(21) { a.send(b, "通知翻页 $it") }

        val vm = NotificationsViewModel(ServiceLocator.notificationRepository)
        awaitMain { !vm.uiState.value.isLoading }
        assertEquals(20, vm.uiState.value.items.size)
        assertTrue(vm.uiState.value.hasMore)
        vm.loadMore()
        awaitMain { !vm.uiState.value.isLoadingMore }
        val ids = vm.uiState.value.items.map { it.id }
        assertEquals(21, ids.size)
        // The ids must be strictly descending with no repeats: sorting and removing duplicates
        // must give back the same list.
        assertEquals(ids.sortedDescending().distinct(), ids)

        vm.refresh()
        awaitMain { !vm.uiState.value.isRefreshing }
        assertEquals(ids.take(20), vm.uiState.value.items.map { it.id })

        // The unread count covers all 21 notifications, not only the 20 that are loaded.
        assertEquals(21, vm.uiState.value.unreadCount)
        vm.markRead(ids[1])
        awaitMain { vm.uiState.value.items[1].isRead }
        assertEquals(20, vm.uiState.value.unreadCount)
        // Only the marked item changes, and its neighbours stay unread.
        assertEquals(listOf(false, false), listOf(vm.uiState.value.items[0].isRead, vm.uiState.value.items[2].isRead))
    }
}
