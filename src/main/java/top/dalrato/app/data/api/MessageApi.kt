/*
 * Declares Retrofit suspend calls for direct messaging: listing conversations, paging one
 * conversation's history, marking it read, recalling a message, sending and counting unread.
 * Retrofit builds the implementation, so each call returns the decoded body or throws on a non-2xx
 * reply.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import top.dalrato.app.data.model.ConversationsResponse
import top.dalrato.app.data.model.MessageHistoryResponse
import top.dalrato.app.data.model.MessageMarkReadResponse
import top.dalrato.app.data.model.MessageUnreadResponse
import top.dalrato.app.data.model.SendMessageRequest
import top.dalrato.app.data.model.SendMessageResponse
import top.dalrato.app.data.model.SimpleResponse

interface MessageApi {
    @GET("api/messages")
    suspend fun conversations(): ConversationsResponse

    /**
     * Retrofit drops a null beforeId from the URL, so a call can pass null for no cursor and a
     * message id otherwise.
     */
    @GET("api/messages/{conversationId}")
    suspend fun history(
        @Path("conversationId") conversationId: Int,
        @Query("beforeId") beforeId: Int?,
    ): MessageHistoryResponse

    @POST("api/messages/{conversationId}/read")
    suspend fun markRead(
        @Path("conversationId") conversationId: Int,
    ): MessageMarkReadResponse

    /**
     * Both ids go into the path, and the recall is a DELETE with no body.
     */
    @DELETE("api/messages/{conversationId}/{messageId}")
    suspend fun recall(
        @Path("conversationId") conversationId: Int,
        @Path("messageId") messageId: Int,
    ): SimpleResponse

    @POST("api/messages")
    suspend fun send(
        @Body body: SendMessageRequest,
    ): SendMessageResponse

    @GET("api/messages/unread-count")
    suspend fun unreadCount(): MessageUnreadResponse
}
