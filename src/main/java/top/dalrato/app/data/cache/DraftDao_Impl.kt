/*
 * Implements DraftDao over a RoomDatabase. save hands a DraftEntity to an upsert adapter that
 * first runs the INSERT and, on a key conflict, runs the UPDATE keyed by id. get, clear and delete
 * each prepare their own SQL statement on a connection supplied by performSuspending. Each
 * statement is closed in a finally block, so an exception from bind or step still releases it. The
 * column order bound in both adapters and read back in get must stay in step with the six columns
 * of the draft table.
 */
package top.dalrato.app.data.cache

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length")
class DraftDao_Impl(
  __db: RoomDatabase,
) : DraftDao {
  private val __db: RoomDatabase

  /**
   * Pairs the INSERT adapter with the UPDATE adapter. upsert tries the insert first and, when the
   * primary key already exists, binds the same entity to the update instead.
   */
  private val __upsertAdapterOfDraftEntity: EntityUpsertAdapter<DraftEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfDraftEntity = EntityUpsertAdapter<DraftEntity>(object : EntityInsertAdapter<DraftEntity>() {
        protected override fun createQuery(): String =
            "INSERT INTO `draft` (`id`,`content`,`category`,`tags`,`isAnonymous`,`updatedAtEpoch`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
          statement.bindLong(1, entity.id.toLong())
          statement.bindText(2, entity.content)
          statement.bindText(3, entity.category)
          statement.bindText(4, entity.tags)
          // SQLite has no boolean type, so the flag is stored as 1 or 0, and get turns any
          // non-zero value back into true.
          val _tmp: Int = if (entity.isAnonymous) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          statement.bindLong(6, entity.updatedAtEpoch)
        }
      }
    , object : EntityDeleteOrUpdateAdapter<DraftEntity>() {
        protected override fun createQuery(): String =
            "UPDATE `draft` SET `id` = ?,`content` = ?,`category` = ?,`tags` = ?,`isAnonymous` = ?,`updatedAtEpoch` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
          statement.bindLong(1, entity.id.toLong())
          statement.bindText(2, entity.content)
          statement.bindText(3, entity.category)
          statement.bindText(4, entity.tags)
          val _tmp: Int = if (entity.isAnonymous) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          statement.bindLong(6, entity.updatedAtEpoch)
          // The seventh placeholder is the WHERE key, so the row matched is the one with the
          // entity's own id, and setting id to that same value leaves the key unchanged.
          statement.bindLong(7, entity.id.toLong())
        }
      }
    )
  }

  /**
   * Runs as a write inside a transaction. Saving id 1 twice leaves one row holding the values of
   * the second save.
   */
  public override suspend fun save(draft: DraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDraftEntity.upsert(_connection, draft)
  }

  public override suspend fun get(id: Int): DraftEntity? {
    val _sql: String = "SELECT * FROM draft WHERE id = ? LIMIT 1"
    // Opens a read-only connection without a transaction, because only one SELECT runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Column positions are resolved by name before stepping, so a missing column throws here
        // instead of reading the wrong field later.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfIsAnonymous: Int = getColumnIndexOrThrow(_stmt, "isAnonymous")
        val _columnIndexOfUpdatedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpoch")
        val _result: DraftEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // The id comes back as a 64-bit value and is narrowed to Int to match the entity field.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpIsAnonymous: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAnonymous).toInt()
          _tmpIsAnonymous = _tmp != 0
          val _tmpUpdatedAtEpoch: Long
          _tmpUpdatedAtEpoch = _stmt.getLong(_columnIndexOfUpdatedAtEpoch)
          _result = DraftEntity(_tmpId,_tmpContent,_tmpCategory,_tmpTags,_tmpIsAnonymous,_tmpUpdatedAtEpoch)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every draft row in one write transaction. On an empty table it completes with no
   * effect.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM draft"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the row with this id. An id with no row deletes nothing and raises no error.
   */
  public override suspend fun delete(id: Int): Unit {
    val _sql: String = "DELETE FROM draft WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is an Int, String, Boolean or Long bound
     * directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
