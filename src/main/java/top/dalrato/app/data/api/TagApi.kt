/*
 * Fetches tags, capping the count with the limit query parameter.
 */
package top.dalrato.app.data.api

import retrofit2.http.GET
import retrofit2.http.Query

import top.dalrato.app.data.model.TagItem

interface TagApi {
    @GET("api/tags")
    suspend fun tags(
        @Query("limit") limit: Int,
    ): List<TagItem>
}
