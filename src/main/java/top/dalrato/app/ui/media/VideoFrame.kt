/*
 * Loads a video's first sync frame as a bitmap bounded to 256 pixels, returning null on any
 * failure.
 */
package top.dalrato.app.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Defers the load into a suspend lambda for the caller to run.
 */
internal fun videoFrame(context: Context, uri: Uri): suspend CoroutineScope.() -> Bitmap? = { loadVideoFrame(context, uri) }

/** 读取视频首帧（缩到 256px 内）；读不出时返回 null，格子只显示底色。 */
internal fun loadVideoFrame(context: Context, uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 256, 256)
    } catch (_: Exception) {
        null
    } finally {
        // Release errors are ignored so the result still returns.
        runCatching { retriever.release() }
    }
}
