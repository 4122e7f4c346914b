package top.dalrato.app.ui.music

import top.dalrato.app.data.model.UpdateMusicSettingsRequest

/**
 * Result is ignored, so the change is silently dropped when not logged in or on failure.
 */
internal suspend fun saveLoopMode(loopMode: String) {
  // Only the second field of the request is set; all others keep their defaults.
  MusicSettingsSync.save(UpdateMusicSettingsRequest(null, loopMode))
}
