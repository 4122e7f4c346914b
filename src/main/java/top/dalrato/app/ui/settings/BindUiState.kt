/*
 * Immutable form snapshot: type defaulting to "email", target, code, countdown, sending and
 * submitting flags, plus optional error and message texts.
 */
package top.dalrato.app.ui.settings

import top.dalrato.app.data.model.ProfileDetail

data class BindUiState(
    val profile: ProfileDetail? = null,
    val type: String = "email",
    val target: String = "",
    val code: String = "",
    val countdown: Int = 0,
    val isSending: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null
)
