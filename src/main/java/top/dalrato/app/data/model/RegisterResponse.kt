/*
 * Serializable pair of a success flag and an optional user; fields absent on decode fall back to
 * false and null.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val success: Boolean = false,
    val user: User? = null
)
