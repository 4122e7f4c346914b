/*
 * Serializable body carrying just the name for a new favorite folder.
 */
package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateFavoriteFolderRequest(val name: String)
