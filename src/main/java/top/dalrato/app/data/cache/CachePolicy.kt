/*
 * Holds the limits that decide which post lists may be cached locally and when cached rows count
 * as expired.
 */
package top.dalrato.app.data.cache

object CachePolicy {
    const val PAGE_SIZE = 10
    const val MAX_CACHED_PAGE = 3
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    const val EXPIRE_MILLIS = 3 * 24 * 60 * 60 * 1000L
    const val MAX_TOTAL_ENTRIES = 200

    const val ALL_CATEGORY = "全部"
    const val ALLOWED_AI_STATUS = "passed"

    /**
     * Only the latest sort with a blank or all-categories value on pages 1–3 qualifies; for
     * example ("latest", null, 3) is true and page 4 is false.
     */
    fun shouldCacheList(sort: String, category: String?, page: Int): Boolean =
        sort == "latest" &&
            (category.isNullOrBlank() || category == ALL_CATEGORY) &&
            page in 1..MAX_CACHED_PAGE

    fun isCacheableAiStatus(aiStatus: String): Boolean = aiStatus == ALLOWED_AI_STATUS

    /**
     * Rows cached before this threshold count as expired; with now = 300,000,000 the threshold is
     * 40,800,000.
     */
    fun expirationThreshold(now: Long = System.currentTimeMillis()): Long = now - EXPIRE_MILLIS
}
