/*
 * Implements AppDatabase for Room by creating the post_cache and draft tables, checking the live
 * schema against the entity definitions, and wiring up the invalidation tracker and the DAO
 * implementations. Room drives the open delegate: createAllTables builds a new file,
 * onValidateSchema compares each table with its expected TableInfo, and onOpen starts invalidation
 * tracking. DAO instances are built lazily and then shared.
 */
package top.dalrato.app.data.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy, so the DAO is created on the first postCacheDao call and the same instance is returned
   * on every later call.
   */
  private val _postCacheDao: Lazy<PostCacheDao> = lazy {
    PostCacheDao_Impl(this)
  }

  private val _draftDao: Lazy<DraftDao> = lazy {
    DraftDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2 matches the @Database annotation; the identity hash is also written into
    // room_master_table when the tables are created.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "321e6c85923a494d88d647b30efe3760", "6efc101323a07b9a48f6b9a4db419287") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite key (postId, kind) lets a post be stored once per kind, so a second write
        // with the same pair targets the existing row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `post_cache` (`postId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `aiStatus` TEXT NOT NULL, `createdAtEpoch` INTEGER NOT NULL, `cachedAtEpoch` INTEGER NOT NULL, PRIMARY KEY(`postId`, `kind`))")
        // draft is keyed by id alone, so each id holds at most one draft.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `draft` (`id` INTEGER NOT NULL, `content` TEXT NOT NULL, `category` TEXT NOT NULL, `tags` TEXT NOT NULL, `isAnonymous` INTEGER NOT NULL, `updatedAtEpoch` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row, overwriting any earlier hash instead of
        // adding a duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '321e6c85923a494d88d647b30efe3760')")
      }

      // Only the two entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `post_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `draft`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection so observers of post_cache and draft are
        // notified after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before any migration step runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPostCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key: postId is 1 and kind is
        // 2, while 0 marks columns outside the key, matching PRIMARY KEY(postId, kind).
        _columnsPostCache.put("postId", TableInfo.Column("postId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostCache.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostCache.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostCache.put("aiStatus", TableInfo.Column("aiStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostCache.put("createdAtEpoch", TableInfo.Column("createdAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostCache.put("cachedAtEpoch", TableInfo.Column("cachedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPostCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPostCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPostCache: TableInfo = TableInfo("post_cache", _columnsPostCache, _foreignKeysPostCache, _indicesPostCache)
        // Reads the table's actual columns, foreign keys and indices from the open connection for
        // comparison.
        val _existingPostCache: TableInfo = read(connection, "post_cache")
        // Any difference in column name, type, nullability or key position fails validation at
        // once; the message shows both schemas, and draft is not checked.
        if (!_infoPostCache.equals(_existingPostCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |post_cache(top.dalrato.app.data.cache.PostCacheEntity).
              | Expected:
              |${_infoPostCache}
              | Found:
              |${_existingPostCache}
              """.trimMargin())
        }
        val _columnsDraft: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDraft.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraft.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraft.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraft.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraft.put("isAnonymous", TableInfo.Column("isAnonymous", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraft.put("updatedAtEpoch", TableInfo.Column("updatedAtEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDraft: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDraft: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDraft: TableInfo = TableInfo("draft", _columnsDraft, _foreignKeysDraft, _indicesDraft)
        val _existingDraft: TableInfo = read(connection, "draft")
        if (!_infoDraft.equals(_existingDraft)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |draft(top.dalrato.app.data.cache.DraftEntity).
              | Expected:
              |${_infoDraft}
              | Found:
              |${_existingDraft}
              """.trimMargin())
        }
        // Reached only when both tables matched their definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only the two entity tables are observed; there are no views or shadow tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "post_cache", "draft")
  }

  public override fun clearAllTables() {
    // Empties both tables while keeping their structure.
    super.performClear(false, "post_cache", "draft")
  }

  /**
   * Maps each DAO to the type converters its implementation needs, so Room can supply them when
   * that DAO is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PostCacheDao::class, PostCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DraftDao::class, DraftDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so version changes rely on the destructive fallback set in
   * AppDatabase.build.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun postCacheDao(): PostCacheDao = _postCacheDao.value

  public override fun draftDao(): DraftDao = _draftDao.value
}
