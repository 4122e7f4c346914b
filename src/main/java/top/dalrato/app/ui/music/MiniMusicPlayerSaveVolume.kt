/*
 * Sends a volume patch through MusicSettingsSync and ignores the returned settings.
 */
package top.dalrato.app.ui.music

import top.dalrato.app.data.model.UpdateMusicSettingsRequest

internal suspend fun saveVolume(volume: Float) {
  MusicSettingsSync.save(UpdateMusicSettingsRequest(volume))
}
