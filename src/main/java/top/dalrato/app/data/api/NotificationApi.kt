/*
 * Declares Retrofit calls for paged notifications, read marking and the unread count.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import top.dalrato.app.data.model.NotificationPage
import top.dalrato.app.data.model.SimpleResponse

interface NotificationApi {
    @GET("api/notifications")
    suspend fun list(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): NotificationPage

    /**
     * Mark-all posts its request body to the collection path, while single marking uses the /read
     * subpath and decodes a reply with a count.
     */
    @POST("api/notifications")
    suspend fun markAllRead(
        @Body body: MarkAllReadRequest,
    ): SimpleResponse

    @POST("api/notifications/read")
    suspend fun markRead(
        @Body body: MarkReadRequest,
    ): MarkReadResponse

    @GET("api/notifications/unread-count")
    suspend fun unreadCount(): UnreadCountResponse
}
