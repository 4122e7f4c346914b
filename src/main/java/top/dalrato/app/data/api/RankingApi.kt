/*
 * Fetches a ranking, passing type and period as free-form query strings unchecked here.
 */
package top.dalrato.app.data.api

import retrofit2.http.GET
import retrofit2.http.Query

import top.dalrato.app.data.model.RankingResponse

interface RankingApi {
    @GET("api/ranking")
    suspend fun ranking(
        @Query("type") type: String,
        @Query("period") period: String,
    ): RankingResponse
}
