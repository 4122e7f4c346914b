/*
 * Exposes each user-related call on UserApi as a suspend function and runs every call through
 * apiCall together with the shared Json instance. Most methods pass their arguments straight
 * through. Some build request bodies, return a single field of the response, or reshape the
 * result, as myPosts and onlineStatus do. The class keeps no state between calls beyond its two
 * constructor dependencies.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.UserApi
import top.dalrato.app.data.model.BindRequest
import top.dalrato.app.data.model.ChangePasswordRequest
import top.dalrato.app.data.model.ConnectionsResponse
import top.dalrato.app.data.model.CreateFavoriteFolderRequest
import top.dalrato.app.data.model.DeleteAccountRequest
import top.dalrato.app.data.model.FavoriteFolder
import top.dalrato.app.data.model.FollowActionResponse
import top.dalrato.app.data.model.FollowRequestActionRequest
import top.dalrato.app.data.model.FollowRequestItem
import top.dalrato.app.data.model.FollowStatus
import top.dalrato.app.data.model.MoveFavoriteRequest
import top.dalrato.app.data.model.NotificationSettings
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.ProfileDetail
import top.dalrato.app.data.model.ProfileResponse
import top.dalrato.app.data.model.SearchUser
import top.dalrato.app.data.model.SendBindCodeRequest
import top.dalrato.app.data.model.UpdateNotificationSettingsRequest
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.data.model.UserPostPage
import top.dalrato.app.data.model.UserStats

/**
 * Holds only the API client and the Json instance that apiCall is given for each request.
 */
class UserRepository(
    private val userApi: UserApi,
    private val json: Json
) {
    suspend fun profile(userId: Int): ProfileResponse = apiCall(json) { userApi.profile(userId) }

    suspend fun userPosts(userId: Int, page: Int, pageSize: Int = 10): UserPostPage =
        apiCall(json) { userApi.userPosts(userId, page, pageSize) }

    /**
     * Returns the fetched page together with a has-more flag.
     */
    suspend fun myPosts(page: Int, pageSize: Int = 20): Pair<List<Post>, Boolean> {
        val items = apiCall(json) { userApi.myPosts(page, pageSize) }
        // The flag is true only when a full page came back. With pageSize 20, 20 items gives true
        // and 13 gives false. A final page that happens to be exactly full also reports true, so
        // the caller's next request returns an empty list and ends paging.
        return items to (items.size >= pageSize)
    }

    /**
     * A null folderId is forwarded to the API unchanged.
     */
    suspend fun myFavorites(folderId: String? = null): List<Post> =
        apiCall(json) { userApi.myFavorites(folderId) }

    suspend fun connections(userId: Int, type: String, page: Int, pageSize: Int = 20): ConnectionsResponse =
        apiCall(json) { userApi.connections(userId, type, page, pageSize) }

    suspend fun favoriteFolders(): List<FavoriteFolder> = apiCall(json) { userApi.favoriteFolders() }

    suspend fun createFavoriteFolder(name: String): FavoriteFolder =
        apiCall(json) { userApi.createFavoriteFolder(CreateFavoriteFolderRequest(name)) }

    /**
     * folderId is nullable and is sent as given, including null.
     */
    suspend fun moveFavorite(postId: Int, folderId: Int?) {
        apiCall(json) { userApi.moveFavorite(MoveFavoriteRequest(postId = postId, folderId = folderId)) }
    }

    suspend fun stats(): UserStats = apiCall(json) { userApi.stats() }

    suspend fun myProfile(): ProfileDetail = apiCall(json) { userApi.myProfile() }

    suspend fun updateProfile(request: UpdateProfileRequest): ProfileDetail =
        apiCall(json) { userApi.updateProfile(request) }

    /**
     * The caller receives only the message text from the response, not the whole response object.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): String =
        apiCall(json) { userApi.changePassword(ChangePasswordRequest(oldPassword, newPassword)) }.message

    suspend fun sendBindCode(type: String, target: String) {
        apiCall(json) { userApi.sendBindCode(SendBindCodeRequest(type = type, target = target)) }
    }

    suspend fun bindContact(type: String, target: String, code: String) {
        apiCall(json) { userApi.bindContact(BindRequest(type = type, target = target, code = code)) }
    }

    suspend fun notificationSettings(): NotificationSettings =
        apiCall(json) { userApi.notificationSettings() }

    suspend fun updateNotificationSettings(enabled: Boolean) {
        apiCall(json) { userApi.updateNotificationSettings(UpdateNotificationSettingsRequest(enabled)) }
    }

    /**
     * Like changePassword, this returns only the response's message string.
     */
    suspend fun deleteAccount(password: String): String =
        apiCall(json) { userApi.deleteAccount(DeleteAccountRequest(password)) }.message

    suspend fun followStatus(userId: Int): FollowStatus = apiCall(json) { userApi.followStatus(userId) }

    suspend fun follow(userId: Int): FollowActionResponse = apiCall(json) { userApi.follow(userId) }

    suspend fun unfollow(userId: Int): FollowActionResponse = apiCall(json) { userApi.unfollow(userId) }

    // 心跳 & 在线状态
    suspend fun heartbeat() {
        // The response value is discarded, so callers only learn whether the call completed.
        apiCall(json) { userApi.heartbeat() }
    }

    suspend fun onlineStatus(userIds: List<Int>): Map<Int, Boolean> {
        // An empty list returns an empty map without making any network request.
        if (userIds.isEmpty()) return emptyMap()
        // Ids are sent as one comma-separated string, for example [3, 7, 12] becomes "3,7,12".
        val raw = apiCall(json) { userApi.onlineStatus(userIds.joinToString(",")) }.statuses
        // Status keys arrive as strings and are parsed to Int. Keys that are not numeric are
        // dropped, so {"3": true, "x": false} becomes {3=true}. If two keys parse to the same
        // number, toMap keeps the later entry.
        return raw.mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }.toMap()
    }

    // 搜索用户
    suspend fun searchUsers(query: String, page: Int = 1, pageSize: Int = 10): List<SearchUser> =
        apiCall(json) { userApi.searchUsers(query, page, pageSize) }.users

    // 关注申请
    suspend fun followRequests(): List<FollowRequestItem> =
        apiCall(json) { userApi.followRequests() }.requests

    /**
     * Accept and reject use the same endpoint, and only the action string in the body tells them
     * apart.
     */
    suspend fun acceptFollowRequest(requestId: Int) {
        apiCall(json) { userApi.handleFollowRequest(requestId, FollowRequestActionRequest("accept")) }
    }

    /**
     * This mirrors acceptFollowRequest but sends "reject" for the same requestId.
     */
    suspend fun rejectFollowRequest(requestId: Int) {
        apiCall(json) { userApi.handleFollowRequest(requestId, FollowRequestActionRequest("reject")) }
    }
}
