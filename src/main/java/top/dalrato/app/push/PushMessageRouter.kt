/*
 * Turns a push payload's post slug or type into a parsed deep-link Uri under the dalrato scheme,
 * or null when neither applies.
 */
package top.dalrato.app.push

import android.net.Uri

/** Maps a small subset of the push payload to deep link URIs. */
object PushMessageRouter {

    const val TYPE_NOTIFICATION = "notification"

    const val SCHEME = "dalrato"
    const val HOST_POST = "post"
    const val HOST_NOTIFICATIONS = "notifications"

    const val URI_POST_TEMPLATE = "dalrato://post/%s"
    const val URI_NOTIFICATIONS = "dalrato://notifications"

    /** `dalrato://post/{slug}` */
    fun postUri(slug: String): String = "$SCHEME://$HOST_POST/$slug"

    /** `dalrato://notifications` */
    fun notificationsUri(): String = "$SCHEME://$HOST_NOTIFICATIONS"

    fun routeForNotification(postSlug: String?, type: String?): Uri? = when {
        !postSlug.isNullOrBlank() -> Uri.parse(postUri(postSlug))
        type == TYPE_NOTIFICATION -> Uri.parse(notificationsUri())
        else -> null
    }
}
