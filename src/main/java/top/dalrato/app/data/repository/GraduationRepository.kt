package top.dalrato.app.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.GradApi
import top.dalrato.app.data.model.GradAssetsResponse
import top.dalrato.app.data.model.GradClass
import top.dalrato.app.data.model.GradMineAsset
import top.dalrato.app.data.model.GradUploadResponse
import top.dalrato.app.data.upload.GraduationUploader
import top.dalrato.app.data.upload.ImageFile

class GraduationRepository(
    private val gradApi: GradApi,
    private val uploader: GraduationUploader,
    private val json: Json,
) {
    /**
     * Callers get only the classes list, not the response wrapper.
     */
    suspend fun classes(): List<GradClass> = apiCall(json) { gradApi.classes() }.classes
    /**
     * Unlike its neighbours, this returns the whole response object.
     */
    suspend fun assets(classId: Int, page: Int): GradAssetsResponse = apiCall(json) { gradApi.assets(classId, page) }
    suspend fun myUploads(): List<GradMineAsset> = apiCall(json) { gradApi.mine() }.assets

    suspend fun upload(
        classId: Int,
        files: List<ImageFile>,
        title: String?,
        description: String?,
    ): GradUploadResponse = apiCall(json) {
        // Uploads go through the uploader instead of gradApi, but use the same apiCall wrapper and
        // Json as the other calls. The uploader blocks, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { uploader.upload(classId, files, title, description) }
    }
}
