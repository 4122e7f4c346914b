/*
 * Retrofit interface that fetches SiteConfig from api/config and posts a DeviceTierRequest to
 * api/device-tier, decoding the reply as DeviceTierResponse.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import top.dalrato.app.data.model.DeviceTierRequest
import top.dalrato.app.data.model.DeviceTierResponse
import top.dalrato.app.data.model.SiteConfig

interface ConfigApi {
    @GET("api/config")
    suspend fun config(): SiteConfig

    @POST("api/device-tier")
    suspend fun judgeDeviceTier(@Body request: DeviceTierRequest): DeviceTierResponse
}
