package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Answers are sent in question order; captcha is the pass obtained after repeated failures.
 */
@Serializable
data class SchoolQuizVerifyRequest(
    val answers: List<String>,
    val captcha: CaptchaPayload? = null
)
