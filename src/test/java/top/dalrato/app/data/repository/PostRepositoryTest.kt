/*
 * Drives PostRepository against an in-memory Room database and a PostApi whose replies come from
 * the swappable answer lambda, logging every requested URL. The tests check what the cache keeps:
 * posts with a pending AI status are left out, and only early pages of the unfiltered latest sort
 * are stored. They also cover deletions inferred from a refreshed first page. A 404 detail fetch
 * evicts the cached post and announces its id.
 */
package top.dalrato.app.data.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.core.net.ApiClient
import top.dalrato.app.core.net.PersistentCookieJar
import top.dalrato.app.core.net.answering
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.cache.AppDatabase
import top.dalrato.app.data.cache.PostCacheEntity

/** The feed and detail cache rules of PostRepository, over the app's Room database and API client. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PostRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val requests = mutableListOf<String>()
    /**
     * Swapped between steps; it gets only the encoded path, so one reply serves every query
     * string.
     */
    private var answer: (String) -> Pair<Int, String> = { 200 to """{"posts":[]}""" }
    /**
     * Uses the app's ApiClient setup but answers in-process; cookies go to a jar on a fresh
     * SecurePrefs.
     */
    private val api = ApiClient(PersistentCookieJar(SecurePrefs(context)))
        .answering { requests += it.url.toString(); answer(it.url.encodedPath) }
        .create(PostApi::class.java)
    private val repository = PostRepository(api, db.postCacheDao(), appJson)

    /**
     * createdAt is hoursAgo hours before now, so a larger number means an older post.
     */
    private fun post(id: Int, hoursAgo: Long, aiStatus: String = "passed") =
        """{"id":$id,"isApproved":true,"aiStatus":"$aiStatus","createdAt":"${Instant.now().minusSeconds(hoursAgo * 3600)}"}"""
    /**
     * hasMore is always true, so no page signals the end of the feed.
     */
    private fun page(vararg posts: String) = 200 to """{"posts":[${posts.joinToString(",")}],"hasMore":true}"""

    @Test
    fun firstPageIsCachedAndPostsGoneFromItAreDropped() = runBlocking {
        // Post 6 (7 hours old) is pending, so it is not cached even though its age falls between
        // posts 4 and 3.
        answer = { page(post(5, 5), post(4, 6), post(3, 9), post(6, 7, aiStatus = "pending")) }
        repository.refreshFirstPage("latest", "全部", allowDeletionInference = true)
        assertEquals(listOf(5, 4, 3), repository.readCachedFeed().map { it.id })

        // Post 5 was deleted: it sits inside the new page's time range but is missing from it.
        answer = { page(post(7, 1), post(4, 6)) }
        // A null category refreshes the same cached feed that "全部" filled above.
        val result = repository.refreshFirstPage("latest", null, allowDeletionInference = true)
        assertEquals(listOf(7, 4, 3), result.posts.map { it.id })
        assertEquals(listOf(5), result.removedIds)
        assertEquals(listOf(7, 4, 3), repository.readCachedFeed().map { it.id })
    }

    @Test
    fun onlyTheFirstPagesOfTheUnfilteredLatestFeedAreCached() = runBlocking {
        answer = { page(post(1, 1)) }
        // Hot sort, a category filter and page 4 are all fetched but leave the cache empty. Page 2
        // of the unfiltered latest feed is then cached.
        repository.loadPage("hot", null, 1)
        repository.loadPage("latest", "表白", 1)
        repository.loadPage("latest", "全部", 4)
        assertEquals(emptyList<Int>(), repository.readCachedFeed().map { it.id })
        repository.loadPage("latest", "全部", 2)
        assertEquals(listOf(1), repository.readCachedFeed().map { it.id })
        // "全部" is left out of the query, so it is sent like no category, while 表白 is
        // percent-encoded as UTF-8; everything from &pageSize on is cut off before comparing.
        assertEquals(
            listOf("sort=hot&page=1", "sort=latest&category=%E8%A1%A8%E7%99%BD&page=1", "sort=latest&page=4", "sort=latest&page=2"),
            requests.map { it.substringAfter('?').substringBefore("&pageSize") },
        )
    }

    @Test
    fun missingPostIsEvictedAndAnnounced() = runBlocking {
        answer = { 200 to post(8, 2) }
        repository.fetchDetail(8)
        assertNotNull(repository.readCachedDetail(8))

        answer = { 404 to """{"error":"帖子不存在"}""" }
        // Listening before the fetch, so the announced id is caught.
        val removed = async(start = CoroutineStart.UNDISPATCHED) { repository.removedPostIds.first() }
        // A 404 surfaces as PostUnavailableException carrying the server's error text.
        val error = assertThrows(PostUnavailableException::class.java) { runBlocking { repository.fetchDetail(8) } }
        assertEquals("帖子不存在", error.message)
        assertNull(repository.readCachedDetail(8))
        assertEquals(8, removed.await())
    }

    /** Cached list rows come back newest-cached first, whatever order the posts were written in. */
    @Test
    fun cachedListRowsAreNewestCachedFirst() = runBlocking {
        val dao = db.postCacheDao()
        // Row 1 is newer by createdAt but older by cachedAt, so the expected order 2, 1 shows
        // listByKind sorts by cachedAtEpoch, newest first.
        dao.upsert(PostCacheEntity(1, PostCacheEntity.KIND_LIST, "{}", "passed", createdAtEpoch = 200, cachedAtEpoch = 100))
        dao.upsert(PostCacheEntity(2, PostCacheEntity.KIND_LIST, "{}", "passed", createdAtEpoch = 100, cachedAtEpoch = 200))
        assertEquals(listOf(2, 1), dao.listByKind(PostCacheEntity.KIND_LIST).map { it.postId })
    }
}
