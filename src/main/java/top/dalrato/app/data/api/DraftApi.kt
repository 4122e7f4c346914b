/*
 * Retrofit interface for cloud drafts under api/drafts: list them, save one from a
 * CloudDraftRequest, or delete one by id.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import top.dalrato.app.data.model.CloudDraftRequest
import top.dalrato.app.data.model.DraftSaveResponse
import top.dalrato.app.data.model.DraftsResponse
import top.dalrato.app.data.model.SimpleResponse

interface DraftApi {

    @GET("api/drafts")
    suspend fun drafts(): DraftsResponse

    @POST("api/drafts")
    suspend fun save(@Body body: CloudDraftRequest): DraftSaveResponse

    /**
     * The Int id fills the {id} path segment, so delete(12) issues DELETE api/drafts/12.
     */
    @DELETE("api/drafts/{id}")
    suspend fun delete(@Path("id") id: Int): SimpleResponse
}
