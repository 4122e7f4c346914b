/*
 * Runs paged searches by passing each SearchApi request through apiCall with the injected Json.
 * Nothing is cached, so every call reaches the API.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.SearchApi
import top.dalrato.app.data.model.SearchResponse

class SearchRepository(
    private val searchApi: SearchApi,
    private val json: Json,
) {
    /**
     * pageSize is 10 when callers leave it out. query, type and page are passed on unchanged.
     */
    suspend fun search(
        query: String,
        type: String,
        page: Int,
        pageSize: Int = 10,
    ): SearchResponse = apiCall(json) { searchApi.search(query, type, page, pageSize) }
}
