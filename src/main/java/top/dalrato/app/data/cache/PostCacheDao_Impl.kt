/*
 * Implements PostCacheDao on a Room database, reading and writing rows of the post_cache table,
 * where each row is identified by its postId and kind. Every method runs its SQL through
 * performSuspending on the shared __db: queries run read-only without a transaction, and writes
 * run on a writable connection inside a transaction. Each prepared statement is closed in a
 * finally block, even when binding or stepping throws. Single and batch writes share one upsert
 * adapter. Reads map columns by name into PostCacheEntity, and the offset query and the delete
 * methods let callers cap the cache or age it out.
 */
package top.dalrato.app.data.cache

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PostCacheDao_Impl(
  __db: RoomDatabase,
) : PostCacheDao {
  /**
   * Database whose connections every method borrows through performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsert and upsertAll.
   */
  private val __upsertAdapterOfPostCacheEntity: EntityUpsertAdapter<PostCacheEntity>
  init {
    this.__db = __db
    // Room's upsert adapter tries the INSERT first and, when it hits a primary-key conflict on
    // (postId, kind), runs the UPDATE instead, so an existing row is replaced rather than
    // duplicated.
    this.__upsertAdapterOfPostCacheEntity = EntityUpsertAdapter<PostCacheEntity>(object : EntityInsertAdapter<PostCacheEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `post_cache` (`postId`,`kind`,`payloadJson`,`aiStatus`,`createdAtEpoch`,`cachedAtEpoch`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PostCacheEntity) {
        // The bind positions follow the column order of the INSERT, and the Int postId is widened
        // to Long for bindLong.
        statement.bindLong(1, entity.postId.toLong())
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.payloadJson)
        statement.bindText(4, entity.aiStatus)
        statement.bindLong(5, entity.createdAtEpoch)
        statement.bindLong(6, entity.cachedAtEpoch)
      }
    }, object : EntityDeleteOrUpdateAdapter<PostCacheEntity>() {
      protected override fun createQuery(): String = "UPDATE `post_cache` SET `postId` = ?,`kind` = ?,`payloadJson` = ?,`aiStatus` = ?,`createdAtEpoch` = ?,`cachedAtEpoch` = ? WHERE `postId` = ? AND `kind` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PostCacheEntity) {
        statement.bindLong(1, entity.postId.toLong())
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.payloadJson)
        statement.bindText(4, entity.aiStatus)
        statement.bindLong(5, entity.createdAtEpoch)
        statement.bindLong(6, entity.cachedAtEpoch)
        // Positions 7 and 8 repeat the key for the WHERE clause, so the update touches only the
        // row with the same (postId, kind), and the SET leaves the key columns unchanged.
        statement.bindLong(7, entity.postId.toLong())
        statement.bindText(8, entity.kind)
      }
    })
  }

  public override suspend fun upsert(entity: PostCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPostCacheEntity.upsert(_connection, entity)
  }

  /**
   * The whole list is written inside one transaction, so an exception partway through rolls back
   * the rows already written in that batch.
   */
  public override suspend fun upsertAll(entities: List<PostCacheEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPostCacheEntity.upsert(_connection, entities)
  }

  public override suspend fun listByKind(kind: String): List<PostCacheEntity> {
    // Newest cachedAtEpoch comes first. A kind with no rows gives an empty list.
    val _sql: String = "SELECT * FROM post_cache WHERE kind = ? ORDER BY cachedAtEpoch DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, kind)
        // Indices are resolved by name once, before the loop, and getColumnIndexOrThrow throws if
        // SELECT * lacks one of these columns.
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfAiStatus: Int = getColumnIndexOrThrow(_stmt, "aiStatus")
        val _columnIndexOfCreatedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "createdAtEpoch")
        val _columnIndexOfCachedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "cachedAtEpoch")
        val _result: MutableList<PostCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PostCacheEntity
          val _tmpPostId: Int
          // postId is read back as a Long and narrowed to Int, mirroring the widening done when
          // binding.
          _tmpPostId = _stmt.getLong(_columnIndexOfPostId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpAiStatus: String
          _tmpAiStatus = _stmt.getText(_columnIndexOfAiStatus)
          val _tmpCreatedAtEpoch: Long
          _tmpCreatedAtEpoch = _stmt.getLong(_columnIndexOfCreatedAtEpoch)
          val _tmpCachedAtEpoch: Long
          _tmpCachedAtEpoch = _stmt.getLong(_columnIndexOfCachedAtEpoch)
          _item = PostCacheEntity(_tmpPostId,_tmpKind,_tmpPayloadJson,_tmpAiStatus,_tmpCreatedAtEpoch,_tmpCachedAtEpoch)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(postId: Int, kind: String): PostCacheEntity? {
    // Because (postId, kind) is the primary key, at most one row can match, and LIMIT 1 lets the
    // read stop after it.
    val _sql: String = "SELECT * FROM post_cache WHERE postId = ? AND kind = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, postId.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfAiStatus: Int = getColumnIndexOrThrow(_stmt, "aiStatus")
        val _columnIndexOfCreatedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "createdAtEpoch")
        val _columnIndexOfCachedAtEpoch: Int = getColumnIndexOrThrow(_stmt, "cachedAtEpoch")
        val _result: PostCacheEntity?
        if (_stmt.step()) {
          val _tmpPostId: Int
          _tmpPostId = _stmt.getLong(_columnIndexOfPostId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpAiStatus: String
          _tmpAiStatus = _stmt.getText(_columnIndexOfAiStatus)
          val _tmpCreatedAtEpoch: Long
          _tmpCreatedAtEpoch = _stmt.getLong(_columnIndexOfCreatedAtEpoch)
          val _tmpCachedAtEpoch: Long
          _tmpCachedAtEpoch = _stmt.getLong(_columnIndexOfCachedAtEpoch)
          _result = PostCacheEntity(_tmpPostId,_tmpKind,_tmpPayloadJson,_tmpAiStatus,_tmpCreatedAtEpoch,_tmpCachedAtEpoch)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun idsBeyondLimit(keep: Int): List<Int> {
    // In SQLite, LIMIT -1 means no upper bound, so OFFSET skips only the `keep` most recently
    // cached rows; with 10 rows and keep = 3, the 7 older postIds are returned from newest to
    // oldest. Rows of every kind are counted, so a post cached both as detail and as list can
    // appear twice.
    val _sql: String = "SELECT postId FROM post_cache ORDER BY cachedAtEpoch DESC LIMIT -1 OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, keep.toLong())
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          // Column 0 is postId, the only column selected.
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM post_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row, and the else branch falls back to 0 if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only postId is matched, so this removes the post's rows of every kind at once.
   */
  public override suspend fun deletePost(postId: Int) {
    val _sql: String = "DELETE FROM post_cache WHERE postId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, postId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePosts(postIds: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM post_cache WHERE postId IN (")
    val _inputSize: Int = postIds.size
    // appendPlaceholders writes one "?" per id, comma-separated; three ids give "IN (?,?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL depends only on the list size, so it is built before the connection is taken.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: Int in postIds) {
          // Placeholders are numbered from 1 in list order, so the i-th id binds to position i.
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCachedBefore(thresholdEpoch: Long) {
    // The comparison is strict: with threshold 1000, a row cached at 999 is deleted, and one
    // cached at 1000 is kept.
    val _sql: String = "DELETE FROM post_cache WHERE cachedAtEpoch < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, thresholdEpoch)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same statement as deletePosts, with its placeholders built the same way.
   */
  public override suspend fun deleteByPostIds(postIds: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM post_cache WHERE postId IN (")
    val _inputSize: Int = postIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: Int in postIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no WHERE clause, so rows of both kinds are removed.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM post_cache"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column binds directly as an Int, String or Long, so no
     * type converter is required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
