package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * 教务SQ问题参考
 */
@Serializable
data class SchoolQuizQuestion(
    val question: String = ""
)
