/*
 * Declares Retrofit calls for blocking users, listing blocks and filing reports; block and unblock
 * both decode a BlockResponse.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import top.dalrato.app.data.model.BlockListResponse
import top.dalrato.app.data.model.BlockRequest
import top.dalrato.app.data.model.BlockResponse
import top.dalrato.app.data.model.ReportRequest
import top.dalrato.app.data.model.SimpleResponse

interface ModerationApi {
    @POST("api/blocks")
    suspend fun block(
        @Body body: BlockRequest,
    ): BlockResponse

    @GET("api/blocks")
    suspend fun blocks(): BlockListResponse

    @POST("api/reports")
    suspend fun report(
        @Body body: ReportRequest,
    ): SimpleResponse

    /**
     * Unlike block, the target id travels as the blockedId query parameter, not as a JSON body.
     */
    @DELETE("api/blocks")
    suspend fun unblock(
        @Query("blockedId") blockedId: Int,
    ): BlockResponse
}
