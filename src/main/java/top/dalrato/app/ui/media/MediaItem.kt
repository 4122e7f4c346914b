package top.dalrato.app.ui.media

import android.net.Uri

/**
 * 选中的媒体项
 */
internal data class MediaItem(
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long = 0,
    val title: String? = null,
    val subtitle: String? = null,
)
