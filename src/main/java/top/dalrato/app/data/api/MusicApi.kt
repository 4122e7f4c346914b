/*
 * Declares Retrofit calls that list music tracks and read or change the user's music settings.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH

import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.MusicTrack
import top.dalrato.app.data.model.UpdateMusicSettingsRequest

interface MusicApi {
    @GET("api/music")
    suspend fun list(): List<MusicTrack>

    @GET("api/user/music-settings")
    suspend fun settings(): MusicSettings

    /**
     * PATCH sends the update body and decodes the resulting settings from the reply.
     */
    @PATCH("api/user/music-settings")
    suspend fun updateSettings(
        @Body body: UpdateMusicSettingsRequest,
    ): MusicSettings
}
