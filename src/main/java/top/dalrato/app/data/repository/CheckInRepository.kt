/*
 * Fetches the check-in status and submits check-ins through CheckInApi, wrapping each call in
 * apiCall with the shared Json instance.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.CheckInApi
import top.dalrato.app.data.model.CheckInRequest
import top.dalrato.app.data.model.CheckInResult
import top.dalrato.app.data.model.CheckInStatus

/** 签到数据仓库。 */
class CheckInRepository(
    private val checkInApi: CheckInApi,
    private val json: Json,
) {
    /**
     * Reads the current status straight from the API each time, with no local caching.
     */
    suspend fun status(): CheckInStatus =
        apiCall(json) { checkInApi.status() }

    /** 执行签到。心情/留言为空白时传 null 而非空串。 */
    suspend fun checkIn(mood: String?, content: String?): CheckInResult =
        apiCall(json) {
            checkInApi.checkIn(
                CheckInRequest(
                    mood = mood?.takeIf { it.isNotBlank() },
                    content = content?.takeIf { it.isNotBlank() },
                ),
            )
        }
}
