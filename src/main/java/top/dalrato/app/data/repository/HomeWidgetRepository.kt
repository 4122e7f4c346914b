/*
 * Keeps three separate in-memory caches, one each for banners, announcements and trends, and fills
 * them through apiCall with the shared Json. Each fetcher returns its stored list while that list
 * is under five minutes old, unless forceRefresh is set. Otherwise it fetches again and stores the
 * new list along with the time read before the request.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.HomeWidgetApi
import top.dalrato.app.data.model.Announcement
import top.dalrato.app.data.model.Banner
import top.dalrato.app.data.model.TrendItem

class HomeWidgetRepository(
    private val homeWidgetApi: HomeWidgetApi,
    private val json: Json,
) {
    private var bannersCache: List<Banner>? = null
    /**
     * Zero until the first fetch, and only read once bannersCache is non-null.
     */
    private var bannersCachedAt: Long = 0

    private var announcementsCache: List<Announcement>? = null
    private var announcementsCachedAt: Long = 0

    private var trendsCache: List<TrendItem>? = null
    private var trendsCachedAt: Long = 0

    suspend fun banners(forceRefresh: Boolean = false): List<Banner> {
        val now = System.currentTimeMillis()
        // For example, a list stored at 1000 ms is returned by a call at 300999 ms, because 299999
        // < 300000, but a call at 301000 ms fetches again.
        bannersCache?.let { cached ->
            if (!forceRefresh && now - bannersCachedAt < CACHE_TTL_MILLIS) return cached
        }
        // If apiCall throws, the assignments below are skipped, so the previous cache and
        // timestamp remain.
        val result = apiCall(json) { homeWidgetApi.banners() }.banners
        bannersCache = result
        bannersCachedAt = now
        return result
    }

    suspend fun announcements(forceRefresh: Boolean = false): List<Announcement> {
        val now = System.currentTimeMillis()
        announcementsCache?.let { cached ->
            if (!forceRefresh && now - announcementsCachedAt < CACHE_TTL_MILLIS) return cached
        }
        val result = apiCall(json) { homeWidgetApi.announcements() }.announcements
        announcementsCache = result
        announcementsCachedAt = now
        return result
    }

    suspend fun trends(forceRefresh: Boolean = false): List<TrendItem> {
        val now = System.currentTimeMillis()
        trendsCache?.let { cached ->
            if (!forceRefresh && now - trendsCachedAt < CACHE_TTL_MILLIS) return cached
        }
        val result = apiCall(json) { homeWidgetApi.trends() }.trends
        trendsCache = result
        trendsCachedAt = now
        return result
    }

    companion object {
        private const val CACHE_TTL_MILLIS = 5 * 60 * 1000L
    }
}
