/*
 * Retrofit interface with three parameterless GET calls that load announcements, banners and
 * trends, each from its own path into its own response type.
 */
package top.dalrato.app.data.api

import retrofit2.http.GET
import top.dalrato.app.data.model.AnnouncementsResponse
import top.dalrato.app.data.model.BannersResponse
import top.dalrato.app.data.model.TrendsResponse

interface HomeWidgetApi {

    @GET("api/announcements")
    suspend fun announcements(): AnnouncementsResponse

    @GET("api/banners")
    suspend fun banners(): BannersResponse

    @GET("api/trends")
    suspend fun trends(): TrendsResponse
}
