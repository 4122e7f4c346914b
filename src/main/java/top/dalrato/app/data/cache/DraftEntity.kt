/*
 * Defines the draft table row. Its defaults give an empty, non-anonymous draft stored under
 * SINGLETON_ID.
 */
package top.dalrato.app.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "draft")
data class DraftEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val content: String = "",
    val category: String = "表白",
    val tags: String = "",
    val isAnonymous: Boolean = false,
    val updatedAtEpoch: Long = 0L,
) {
    companion object {
        const val SINGLETON_ID = 1
    }
}
