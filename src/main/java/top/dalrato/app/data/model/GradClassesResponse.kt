package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * A missing "classes" key decodes to an empty list.
 */
@Serializable
data class GradClassesResponse(
    val classes: List<GradClass> = emptyList()
)
