/*
 * get and delete act on DraftEntity.SINGLETON_ID unless another id is given, while clear empties
 * the whole draft table.
 */
package top.dalrato.app.data.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface DraftDao {
    @Query("SELECT * FROM draft WHERE id = :id")
    suspend fun get(id: Int = DraftEntity.SINGLETON_ID): DraftEntity?

    @Upsert
    suspend fun save(draft: DraftEntity)

    @Query("DELETE FROM draft WHERE id = :id")
    suspend fun delete(id: Int = DraftEntity.SINGLETON_ID)

    @Query("DELETE FROM draft")
    suspend fun clear()
}
