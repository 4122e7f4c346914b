/*
 * Checks search both through the running app and through SearchViewModel directly. SearchJobTest
 * drives the UI against the test server: freshly registered users and seeded posts are found under
 * their tabs. It then checks that the query history kept in SecurePrefs is reused, pruned and
 * cleared, reading the prefs back after each change. Its second test uses an answering server that
 * holds page-2 replies, so an old query's next page arrives after a new search. SearchRulesTest
 * starts the backend before each test and checks page order, the end of paging, and the rule that
 * the user tab skips short queries.
 */
package top.dalrato.app.ui.search

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.core.net.HeldReply
import top.dalrato.app.core.net.answeringApp
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.SearchApi
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.repository.SearchRepository
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.Seed
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.appLogin
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId
import top.dalrato.app.testing.shows

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SearchJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Empties the single editable field, types the text and fires the IME action. Clearing first
     * matters because the field keeps the previous query between searches.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).run {
        performTextClearance()
        performTextInput(text)
        performImeAction()
    }

    /** From Discover: users under the user tab, posts under the post tab, then the kept history used, pruned and cleared. */
    @Test
    fun postsAndUsersAreFoundAndTheHistoryIsKept() {
        // runId makes the word unique to this run, so the server's post count for it is exactly
        // the two posts published below.
        val word = "搜索词" + runId()
        val lin = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        lin.publish("第一条带$word 的测试帖子")
        lin.publish("第二条带$word 的测试帖子")
        // Both new users share this suffix, so searching it expects 用户（2）. The history afterwards
        // holds both the name and the word.
        val name = runId()
        registerFresh("甲$name")
        registerFresh("乙$name")
        appLogin(Seed.JIE, Seed.JIE_PASSWORD)
        launchApp().use {
            rule.awaitText("发现")
            rule.onNodeWithText("发现").performClick()
            rule.onNodeWithText("搜索").performClick()
            rule.onNodeWithText("用户").performClick()
            search(name)
            rule.awaitText("用户（2）")
            assertTrue(rule.shows("甲$name") && rule.shows("乙$name"))

            rule.onNodeWithText("帖子").performClick()
            search(word)
            rule.awaitText("帖子（2）")
            assertTrue(rule.shows("第一条带$word 的测试帖子") && rule.shows("第二条带$word 的测试帖子"))

            // Emptying the field brings back the history list, filled by the two searches above.
            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.awaitText("搜索历史")
            // Deleting the name entry must leave only the word, which the prefs read below
            // confirms.
            rule.onNodeWithContentDescription("删除 $name").performClick()
            rule.waitUntil { !rule.shows(name) }
            assertEquals(listOf(word), ServiceLocator.prefs.readSearchHistory())
            // Tapping a history entry reruns that search; seeing the second post again shows that
            // it did.
            rule.onNodeWithText(word).performClick()
            rule.awaitText("第二条带$word 的测试帖子")
            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNodeWithText("清空").performClick()
            rule.waitUntil { !rule.shows("搜索历史") }
            assertTrue(ServiceLocator.prefs.readSearchHistory().isEmpty())
        }
    }

    /** A next page still loading for the old query is not appended to a new query's results. */
    @Test
    fun anOldQuerysPageIsNotAppendedToANewSearch() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Only page-2 requests are held, so each query's first page answers at once while the old
        // query's loadMore stays pending.
        val held = HeldReply { it.url.queryParameter("page") == "2" }
        val retrofit = answeringApp(held) { request ->
            val url = request.url
            // Each post's id is the requested page and its content is the query, and hasMore is
            // always true, so loadMore always has another page to ask for.
            200 to """{"posts":[{"id":${url.queryParameter("page")},"content":"${url.queryParameter("q")}"}],"hasMore":true}"""
        }
        // The view model is built on the fake Retrofit and a real SecurePrefs, with no backend or
        // login involved.
        val vm = SearchViewModel(SearchRepository(retrofit.create(SearchApi::class.java), appJson), StickerRepository(retrofit.create(StickerApi::class.java), appJson), SecurePrefs(context))
        vm.onQueryChange("旧词")
        vm.submitQuery()
        vm.uiState.awaitUntil { it.hasSearched && !it.isSearching }
        // Asks for 旧词's page 2, which stays held while 新词 is submitted.
        vm.loadMore()
        vm.onQueryChange("新词")
        vm.submitQuery()
        vm.uiState.awaitUntil { !it.isSearching }
        // Released after 新词 has finished, the old page-2 reply arrives last. The state must still
        // hold just the one 新词 post, on page 1.
        held.release()
        val state = vm.uiState.value
        assertEquals(listOf("新词") to 1, state.posts.map { it.content } to state.page)
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    /**
     * Runs before each test because the ServiceLocator repositories used below call this backend.
     */
    @Before
    fun startBackend() = Backend.ensureRunning()

    /** Pages append without repeats until the server has no more; a user query below six characters asks nothing under the user tab. */
    @Test
    fun pagingAndTheTooShortUserQuery() {
        val word = "翻页词" + runId()
        val lin = ServerUser(Seed.LIN, Seed.LIN_PASSWORD)
        // Twelve posts are published in order; publish returns each post's id.
        val ids = (1..12).map { lin.publish("第 $it 条带$word 的测试帖子") }
        val vm = SearchViewModel(ServiceLocator.searchRepository, ServiceLocator.stickerRepository, ServiceLocator.prefs)
        vm.onQueryChange(word)
        vm.submitQuery()
        // The first page holds ten posts, newest first, so it must equal the ids reversed and cut
        // to ten: the 12th down to the 3rd post published.
        assertEquals(ids.reversed().take(10), vm.uiState.awaitUntil { it.hasSearched && !it.isSearching }.posts.map { it.id })
        vm.loadMore()
        // Page 2 adds the remaining two. The result must be all twelve, newest first with no
        // repeats, and hasMore must turn false because nothing is left.
        val paged = vm.uiState.awaitUntil { !it.isLoadingMore && it.page == 2 }
        assertEquals(ids.reversed(), paged.posts.map { it.id })
        assertFalse(paged.hasMore)

        // A short query still finds users under 全部 …
        vm.useHistory("小林")
        // useHistory both sets the query and searches. The wait also matches on the query, so the
        // earlier paging state cannot satisfy it.
        assertTrue(vm.uiState.awaitUntil { it.query == "小林" && it.hasSearched && !it.isSearching }.users.any { it.nickname == "小林" })
        // … but the user tab asks nothing below six characters.
        vm.onTypeChange(SearchUiState.TYPE_USER)
        // Read right after the tab change, with no wait. The too-short flag, the empty user list
        // and the empty-result state must already be set when the tab changes.
        val short = vm.uiState.value
        assertTrue(short.userSearchTooShort && short.users.isEmpty() && short.isEmptyResult)
    }
}
