/*
 * Retrofit interface where the one path api/checkin reads check-in status with GET and performs a
 * check-in with POST.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import top.dalrato.app.data.model.CheckInRequest
import top.dalrato.app.data.model.CheckInResult
import top.dalrato.app.data.model.CheckInStatus

interface CheckInApi {
    @GET("api/checkin")
    suspend fun status(): CheckInStatus

    @POST("api/checkin")
    suspend fun checkIn(@Body body: CheckInRequest): CheckInResult
}
