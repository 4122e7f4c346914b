/*
 * Models a serialized reply that carries one optional user.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

/**
 * An absent user field decodes to null.
 */
@Serializable
data class MeResponse(
    val user: User? = null
)
