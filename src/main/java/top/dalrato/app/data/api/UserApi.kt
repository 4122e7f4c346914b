/*
 * Declares the account, profile, post, favorite, follow and notification-setting HTTP endpoints as
 * Retrofit suspend functions, each returning the decoded response body. Paths are relative, so
 * they resolve against the base URL of whichever Retrofit instance creates this interface. Paged
 * calls pass page and pageSize as query parameters, but the reply shape differs from call to call.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import top.dalrato.app.data.model.BindRequest
import top.dalrato.app.data.model.ChangePasswordRequest
import top.dalrato.app.data.model.ConnectionsResponse
import top.dalrato.app.data.model.CreateFavoriteFolderRequest
import top.dalrato.app.data.model.DeleteAccountRequest
import top.dalrato.app.data.model.FavoriteFolder
import top.dalrato.app.data.model.FollowActionResponse
import top.dalrato.app.data.model.FollowRequestActionRequest
import top.dalrato.app.data.model.FollowRequestActionResponse
import top.dalrato.app.data.model.FollowRequestsResponse
import top.dalrato.app.data.model.FollowStatus
import top.dalrato.app.data.model.MoveFavoriteRequest
import top.dalrato.app.data.model.NotificationSettings
import top.dalrato.app.data.model.OnlineStatusResponse
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.ProfileDetail
import top.dalrato.app.data.model.ProfileResponse
import top.dalrato.app.data.model.SendBindCodeRequest
import top.dalrato.app.data.model.SimpleMessageResponse
import top.dalrato.app.data.model.SimpleResponse
import top.dalrato.app.data.model.UpdateNotificationSettingsRequest
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.data.model.UserPostPage
import top.dalrato.app.data.model.UserStats
import top.dalrato.app.data.model.UsersSearchResponse

interface UserApi {
    @GET("api/user/stats")
    suspend fun stats(): UserStats

    @GET("api/user/profile")
    suspend fun myProfile(): ProfileDetail

    /**
     * Another user's profile comes back as ProfileResponse, while myProfile and updateProfile both
     * return ProfileDetail.
     */
    @GET("api/user/{userId}/profile")
    suspend fun profile(@Path("userId") userId: Int): ProfileResponse

    /**
     * Returns a UserPostPage wrapper, whereas myPosts below returns a bare List<Post> for the same
     * page and pageSize parameters.
     */
    @GET("api/user/{userId}/posts")
    suspend fun userPosts(
        @Path("userId") userId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): UserPostPage

    /**
     * All ids travel in one ids query value, so callers must join them into a single string first;
     * Retrofit URL-encodes it as is.
     */
    @GET("api/user/online-status")
    suspend fun onlineStatus(@Query("ids") ids: String): OnlineStatusResponse

    @POST("api/user/heartbeat")
    suspend fun heartbeat(): SimpleResponse

    @GET("api/user/posts")
    suspend fun myPosts(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): List<Post>

    @PATCH("api/user/favorites")
    suspend fun moveFavorite(@Body body: MoveFavoriteRequest): SimpleResponse

    /**
     * When folderId is null, Retrofit leaves the query parameter out, so the request carries no
     * folderId at all.
     */
    @GET("api/user/favorites")
    suspend fun myFavorites(@Query("folderId") folderId: String?): List<Post>

    @GET("api/user/favorites/folders")
    suspend fun favoriteFolders(): List<FavoriteFolder>

    @POST("api/user/favorites/folders")
    suspend fun createFavoriteFolder(@Body body: CreateFavoriteFolderRequest): FavoriteFolder

    @PATCH("api/user/profile")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): ProfileDetail

    @POST("api/user/bind/send-code")
    suspend fun sendBindCode(@Body body: SendBindCodeRequest): SimpleResponse

    @POST("api/user/bind")
    suspend fun bindContact(@Body body: BindRequest): SimpleResponse

    @POST("api/user/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): SimpleMessageResponse

    @HTTP(method = "DELETE", path = "api/user/delete", hasBody = true)
    suspend fun deleteAccount(@Body body: DeleteAccountRequest): SimpleMessageResponse

    /**
     * type is passed through as a free-form string; its accepted values are not checked here.
     */
    @GET("api/user/{userId}/connections")
    suspend fun connections(
        @Path("userId") userId: Int,
        @Query("type") type: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ConnectionsResponse

    @GET("api/users/search")
    suspend fun searchUsers(
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): UsersSearchResponse

    @GET("api/follows/{userId}")
    suspend fun followStatus(@Path("userId") userId: Int): FollowStatus

    @POST("api/follows/{userId}")
    suspend fun follow(@Path("userId") userId: Int): FollowActionResponse

    /**
     * Shares its path with follow and followStatus, so the HTTP method alone selects unfollowing;
     * no body is sent.
     */
    @HTTP(method = "DELETE", path = "api/follows/{userId}", hasBody = false)
    suspend fun unfollow(@Path("userId") userId: Int): FollowActionResponse

    @GET("api/follows/requests")
    suspend fun followRequests(): FollowRequestsResponse

    /**
     * The path segment takes requestId, not a user id, and the chosen action travels in the body.
     */
    @POST("api/follows/requests/{id}")
    suspend fun handleFollowRequest(
        @Path("id") requestId: Int,
        @Body body: FollowRequestActionRequest,
    ): FollowRequestActionResponse

    @GET("api/user/notification-settings")
    suspend fun notificationSettings(): NotificationSettings

    /**
     * The reply is a SimpleResponse, not the updated NotificationSettings.
     */
    @PATCH("api/user/notification-settings")
    suspend fun updateNotificationSettings(@Body body: UpdateNotificationSettingsRequest): SimpleResponse
}
