/*
 * Models a serialized login reply that carries a success flag and an optional user.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to false and null.
 */
@Serializable
data class LoginResponse(
    val success: Boolean = false,
    val user: User? = null
)
