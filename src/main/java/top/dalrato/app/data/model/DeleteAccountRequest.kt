/*
 * Serializable body carrying only the password sent to delete an account.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(val password: String)
