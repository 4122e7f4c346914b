package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing ok decodes as false, i.e. the answers did not pass.
 */
@Serializable
data class SchoolQuizVerifyResponse(
    val ok: Boolean = false,
    val error: String? = null
)
