/*
 * Immutable snapshot of the check-in screen: loaded status, loading and submitting flags, draft
 * mood and content, error and profile-gap details, plus derived flags.
 */
package top.dalrato.app.ui.checkin

import top.dalrato.app.data.model.CheckInStatus

data class CheckInUiState(
    val status: CheckInStatus? = null,
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val mood: String = "",
    val content: String = "",
    val errorMessage: String? = null,
    val profileIncomplete: Boolean = false,
    val missingFields: List<String> = emptyList(),
    val successStreak: Int? = null,
    val successTotalDays: Int = 0,
) {
    val checkedInToday: Boolean
        get() = status?.checkedIn == true

    /**
     * Example: 201 characters of content, or a status already checked in, makes this false; empty
     * content still passes.
     */
    val canSubmit: Boolean
        get() = !isSubmitting && !checkedInToday && content.length <= MAX_CONTENT_LENGTH

    companion object {
        const val MAX_CONTENT_LENGTH = 200
        const val MAX_MOOD_LENGTH = 10

        /** 预制心情标签 */
        val MOODS: List<String> = listOf("开心", "平静", "emo", "疲惫", "期待")
    }
}
