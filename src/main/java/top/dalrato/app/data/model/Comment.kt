/*
 * Holds one comment as decoded by kotlinx.serialization. Author details come both as flat fields
 * and as an optional nested user object. Replies nest as further Comment values, so one instance
 * can carry a whole thread.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property except id has a default, so keys missing from the input fall back to it, while a
 * missing id makes decoding fail. The mentions entries stay raw JsonObject values with no fixed
 * shape.
 */
@Serializable
data class Comment(
    val id: Int,
    val content: String = "",
    val authorId: Int? = null,
    val authorNickname: String? = null,
    val authorAvatar: String? = null,
    val authorGender: String? = null,
    val authorSlug: String? = null,
    val authorRole: String? = null,
    val userId: Int? = null,
    val user: CommentUser? = null,
    val isAnonymous: Boolean = false,
    val isPostAuthor: Boolean = false,
    val parentId: Int? = null,
    val replyToUserId: Int? = null,
    val replyToUserNickname: String? = null,
    val replyToUserSlug: String? = null,
    val likes: Int = 0,
    val isLiked: Boolean = false,
    val isHidden: Boolean = false,
    val mentions: List<JsonObject> = emptyList(),
    val ipRegion: String? = null,
    val createdAt: String = "",
    val editedAt: String? = null,
    val replies: List<Comment> = emptyList(),
)
