package top.dalrato.app.ui.search

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.runId

@RunWith(RobolectricTestRunner::class)
class SearchJobTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    private fun search() = SearchViewModel(ServiceLocator.searchRepository, ServiceLocator.stickerRepository, ServiceLocator.prefs)

    @Test
    fun postsAndUsersAreFoundPagedAndKeptInHistory() {
        val word = "搜索词" + runId()
        val lin = ServerUser("lin@campus.example", "lin12345")
        val ids = (1..12).map { lin.publish("第 $it 条带$word 的测试帖子") }
        val vm = search()

        vm.onQueryChange(word)
        vm.submitQuery()
        var s = vm.uiState.awaitUntil { it.hasSearched && !it.isSearching }
        assertEquals(12, s.postTotal)
        assertEquals(ids.reversed().take(10), s.posts.map { it.id })
        vm.loadMore()
        s = vm.uiState.awaitUntil { !it.isLoadingMore && it.page == 2 }
        assertEquals(ids.reversed(), s.posts.map { it.id })
        assertFalse(s.hasMore)

        // A short query still finds users under 全部 …
        vm.useHistory("小林")
        s = vm.uiState.awaitUntil { it.query == "小林" && it.hasSearched && !it.isSearching }
        assertTrue(s.users.any { it.nickname == "小林" })
        // … but the user tab asks nothing below six characters.
        vm.onTypeChange(SearchUiState.TYPE_USER)
        s = vm.uiState.value
        assertTrue(s.userSearchTooShort && s.users.isEmpty() && s.isEmptyResult)

        // History: newest first, no repeats, kept across view models; remove one, clear all.
        assertEquals(listOf("小林", word), search().uiState.value.history.take(2))
        vm.submitQuery(word)
        assertEquals(listOf(word, "小林"), vm.uiState.value.history.take(2))
        vm.removeHistory("小林")
        assertEquals(listOf(word), vm.uiState.value.history.take(1))
        assertFalse("小林" in vm.uiState.value.history)
        vm.clearHistory()
        assertTrue(search().uiState.value.history.isEmpty())
    }
}
