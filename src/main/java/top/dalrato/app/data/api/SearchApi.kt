/*
 * Declares the Retrofit GET for search, sending q, type, page and pageSize as URL query parameters
 * and decoding a SearchResponse.
 */
package top.dalrato.app.data.api

import retrofit2.http.GET
import retrofit2.http.Query
import top.dalrato.app.data.model.SearchResponse

interface SearchApi {
    /**
     * type is one of all / post / user.
     */
    @GET("api/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): SearchResponse
}
