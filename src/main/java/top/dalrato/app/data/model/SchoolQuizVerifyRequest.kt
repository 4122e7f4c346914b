package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Answers are sent in question order.
 */
@Serializable
data class SchoolQuizVerifyRequest(
    val answers: List<String>
)
