/*
 * Serializable record of a class: identity, name, optional grade, number, description and cover, a
 * guest-upload flag and media count.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class GradClass(
    val id: Int = 0,
    val name: String = "",
    val grade: String? = null,
    val classNumber: Int? = null,
    val description: String? = null,
    val allowGuestUpload: Boolean = false,
    val coverUrl: String? = null,
    val mediaCount: Int = 0
)
