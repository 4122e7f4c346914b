/*
 * Carries an AI review's status, suggestion, label, score, approval and completion as one
 * serializable value.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes.
 */
@Serializable
data class AiReviewResponse(
    val aiStatus: String = "",
    val aiSuggestion: String? = null,
    val aiLabel: String? = null,
    val aiScore: Double? = null,
    val isApproved: Boolean = false,
    val aiReviewedAt: String? = null,
    val finished: Boolean = false,
)
