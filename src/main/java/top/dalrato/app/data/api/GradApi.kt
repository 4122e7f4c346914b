/*
 * Retrofit interface for the graduation endpoints: a class list, the mine endpoint and per-class
 * assets fetched page by page.
 */
package top.dalrato.app.data.api

import retrofit2.http.GET
import retrofit2.http.Query
import top.dalrato.app.data.model.GradAssetsResponse
import top.dalrato.app.data.model.GradClassesResponse
import top.dalrato.app.data.model.GradMineResponse

interface GradApi {

    @GET("api/graduation/classes")
    suspend fun classes(): GradClassesResponse

    @GET("api/graduation/mine")
    suspend fun mine(): GradMineResponse

    /**
     * All three arguments become query parameters; pageSize defaults to 48, so assets(3, 1)
     * requests classId=3&page=1&pageSize=48.
     */
    @GET("api/graduation/assets")
    suspend fun assets(
        @Query("classId") classId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 48
    ): GradAssetsResponse
}
