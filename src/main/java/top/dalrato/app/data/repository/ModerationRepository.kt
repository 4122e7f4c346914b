/*
 * Exposes moderation actions as suspend functions over ModerationApi, each run through apiCall
 * with the shared Json instance. The three report functions differ only in which target id they
 * set on the ReportRequest they hand to submit.
 */
package top.dalrato.app.data.repository

import kotlinx.serialization.json.Json
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.ModerationApi
import top.dalrato.app.data.model.BlockItem
import top.dalrato.app.data.model.BlockRequest
import top.dalrato.app.data.model.ReportRequest

class ModerationRepository(
    private val moderationApi: ModerationApi,
    private val json: Json,
) {
    suspend fun reportPost(postId: Int, reasonType: String, reason: String) =
        submit(ReportRequest(postId = postId, reason = reason, reasonType = reasonType))

    suspend fun reportComment(commentId: Int, reasonType: String, reason: String) =
        submit(ReportRequest(commentId = commentId, reason = reason, reasonType = reasonType))

    suspend fun reportUser(userId: Int, reasonType: String, reason: String) =
        submit(ReportRequest(reportedUserId = userId, reason = reason, reasonType = reasonType))

    /**
     * The value apiCall returns is dropped here, so every report function returns Unit.
     */
    private suspend fun submit(request: ReportRequest) {
        apiCall(json) { moderationApi.report(request) }
    }

    /**
     * blockedIds and blockedUsers each request the block list separately, and duplicate blockedId
     * values collapse into one Set entry.
     */
    suspend fun blockedIds(): Set<Int> =
        apiCall(json) { moderationApi.blocks() }.blocks.map { it.blockedId }.toSet()

    suspend fun blockedUsers(): List<BlockItem> =
        apiCall(json) { moderationApi.blocks() }.blocks

    suspend fun block(userId: Int): Boolean =
        apiCall(json) { moderationApi.block(BlockRequest(userId)) }.blocked

    /**
     * Both block and unblock return the response's blocked field as-is.
     */
    suspend fun unblock(userId: Int): Boolean =
        apiCall(json) { moderationApi.unblock(userId) }.blocked
}
