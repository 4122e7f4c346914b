/*
 * Fetches a ranking for a type and period by passing the RankingApi call through apiCall with the
 * injected Json. Nothing is cached.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.RankingApi
import top.dalrato.app.data.model.RankingResponse

class RankingRepository(
    private val rankingApi: RankingApi,
    private val json: Json,
) {
    suspend fun ranking(type: String, period: String): RankingResponse =
        apiCall(json) { rankingApi.ranking(type, period) }
}
