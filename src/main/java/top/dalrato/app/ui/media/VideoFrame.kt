package top.dalrato.app.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing loads until the returned block runs, and each run loads again.
 */
internal fun videoFrame(context: Context, uri: Uri): suspend CoroutineScope.() -> Bitmap? = { loadVideoFrame(context, uri) }
