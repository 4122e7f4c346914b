/*
 * Passes music endpoints straight through apiCall with the shared Json and returns the decoded
 * result unchanged.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.MusicApi
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.MusicTrack
import top.dalrato.app.data.model.UpdateMusicSettingsRequest

class MusicRepository(
    private val musicApi: MusicApi,
    private val json: Json,
) {
    suspend fun list(): List<MusicTrack> = apiCall(json) { musicApi.list() }
    suspend fun settings(): MusicSettings = apiCall(json) { musicApi.settings() }

    /**
     * Callers get back the MusicSettings from the update response.
     */
    suspend fun updateSettings(request: UpdateMusicSettingsRequest): MusicSettings =
        apiCall(json) { musicApi.updateSettings(request) }
}
