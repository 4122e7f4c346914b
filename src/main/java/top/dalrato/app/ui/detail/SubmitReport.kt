/*
 * Sends a report for a post or comment and updates the dialog's state from the outcome. On success
 * it clears the submitting flag and the target, then shows a confirmation snackbar. On
 * ApiException it clears the submitting flag and stores the error message.
 */
package top.dalrato.app.ui.detail

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.ModerationRepository

internal suspend fun submitReport(
    target: ReportTarget,
    moderationRepository: ModerationRepository,
    reasonType: String,
    reason: String,
    snackbarHostState: SnackbarHostState,
    reportSubmitting: MutableState<Boolean>,
    reportTarget: MutableState<ReportTarget?>,
    reportError: MutableState<String?>,
) {
    try {
        when (target) {
            is ReportTarget.PostItem -> moderationRepository.reportPost(target.postId, reasonType, reason)
            is ReportTarget.CommentItem -> moderationRepository.reportComment(target.commentId, reasonType, reason)
        }
        reportSubmitting.value = false
        // The target is cleared before the snackbar, since showSnackbar suspends until the
        // snackbar is dismissed.
        reportTarget.value = null
        snackbarHostState.showSnackbar("举报已提交，管理员会尽快处理")
    } catch (error: ApiException) {
        reportSubmitting.value = false
        reportError.value = error.message
    }
}
