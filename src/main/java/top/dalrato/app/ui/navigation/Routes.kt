/*
 * Defines navigation route strings. Each constant is a pattern with {placeholder} arguments, and
 * each builder function fills those arguments in. Builders pass free text through Uri.encode,
 * while integer IDs are inserted as they are. TOP_LEVEL picks out four of the routes as a group.
 */
package top.dalrato.app.ui.navigation

import android.net.Uri

object Routes {
    const val ROOT = "root"
    const val FEED = "feed"
    const val SEARCH = "search"
    const val RANKING = "ranking"
    const val MUSIC = "music"
    const val DISCOVER = "discover"
    const val MESSAGES = "messages"
    const val PROFILE = "profile"
    const val SYSTEM_SETTINGS = "system_settings"
    const val AI_TREE_HOLE = "ai/tree-hole"
    const val NOTIFICATIONS = "notifications"

    /**
     * Only FEED, DISCOVER, MESSAGES and PROFILE are in this set, so routes such as SEARCH, RANKING
     * and MUSIC are not top-level.
     */
    val TOP_LEVEL: Set<String> = setOf(FEED, DISCOVER, MESSAGES, PROFILE)

    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT_PASSWORD = "forgot-password"

    const val POST_DETAIL = "post/{postId}"
    fun postDetail(postId: Int): String = "post/$postId"

    const val POST_DEEP_LINK = "deeplink/post/{postKey}"
    fun postDeepLink(postKey: String): String = "deeplink/post/$postKey"

    const val USER_PROFILE = "user/{userId}"
    fun userProfile(userId: Int): String = "user/$userId"

    const val TAG_POSTS = "tag/{tag}"
    /**
     * The tag is percent-encoded so that spaces, slashes or non-ASCII text stay inside the single
     * {tag} segment, for example "a b" gives "tag/a%20b".
     */
    fun tagPosts(tag: String): String = "tag/${Uri.encode(tag)}"

    const val CHAT = "chat/{conversationId}"
    fun chat(conversationId: Int): String = "chat/$conversationId"

    const val CHAT_NEW = "chat/new/{userId}?nickname={nickname}"
    fun chatNew(userId: Int, nickname: String? = null): String {
        // A null nickname becomes an empty string, so the query key is always present: chatNew(7)
        // yields "chat/new/7?nickname=".
        val encoded = Uri.encode(nickname ?: "")
        return "chat/new/$userId?nickname=$encoded"
    }

    const val EDIT_PROFILE = "settings/profile"
    const val NOTIFICATION_SETTINGS = "settings/notifications"
    const val PRIVACY_SETTINGS = "settings/privacy"
    const val ACCOUNT_SECURITY = "settings/security"
    const val BLOCKED_USERS = "settings/blocks"
    const val CONNECTIONS = "settings/connections?type={type}"
    fun connections(type: String): String = "settings/connections?type=$type"
    const val FOLLOW_REQUESTS = "settings/follow-requests"
    const val BIND_CONTACT = "settings/bind"
    const val PERFORMANCE = "settings/performance"
    const val EXPORT_DATA = "settings/export"
    const val DELETE_ACCOUNT = "settings/delete"

    const val CONTACT = "about/contact"
    const val SPONSOR = "about/sponsor"

    const val PUBLISH = "publish"

    // 签到
    const val CHECKIN = "checkin"

    // 发现页入口
    const val SUCCESS_WALL = "discover/success"
    const val TRENDS = "discover/trends"

    // 毕业
    const val GRADUATION = "graduation"
    const val GRAD_MINE = "graduation/mine"
    const val GRAD_CLASS = "graduation/class/{classId}?name={name}"
    const val STATIC_PAGE = "static/{path}?title={title}"
    /**
     * The class name is encoded as a query value, so gradClass(3, "A B") gives
     * "graduation/class/3?name=A%20B".
     */
    fun gradClass(classId: Int, name: String): String =
        "graduation/class/$classId?name=${Uri.encode(name)}"
    /**
     * Both parts are encoded, and Uri.encode also escapes '/', so a nested path such as "a/b"
     * becomes "a%2Fb" and fits the single {path} segment.
     */
    fun staticPage(path: String, title: String): String =
        "static/${Uri.encode(path)}?title=${Uri.encode(title)}"
}
