/*
 * Retrofit interface for the AI endpoints; the three chat calls share the path api/ai/chat and
 * differ only by HTTP method: GET reads history, POST sends a message and DELETE clears it. Every
 * method is a suspend function, so callers run it inside a coroutine.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import top.dalrato.app.data.model.AiChatClearResponse
import top.dalrato.app.data.model.AiChatHistoryResponse
import top.dalrato.app.data.model.AiChatSendRequest
import top.dalrato.app.data.model.AiChatSendResponse
import top.dalrato.app.data.model.AssistWriteRequest
import top.dalrato.app.data.model.AssistWriteResponse

interface AiApi {
    @GET("api/ai/chat")
    suspend fun chatHistory(): AiChatHistoryResponse

    @POST("api/ai/chat")
    suspend fun chatSend(@Body request: AiChatSendRequest): AiChatSendResponse

    @DELETE("api/ai/chat")
    suspend fun chatClear(): AiChatClearResponse

    @POST("api/ai/assist-write")
    suspend fun assistWrite(@Body request: AssistWriteRequest): AssistWriteResponse
}
