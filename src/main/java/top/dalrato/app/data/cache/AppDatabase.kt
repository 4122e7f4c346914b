/*
 * Opens the app's encrypted Room database once per process and hands out its post-cache and draft
 * DAOs.
 */
package top.dalrato.app.data.cache

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import top.dalrato.app.core.db.DatabaseKeyProvider
import top.dalrato.app.core.prefs.SecurePrefs

@Database(entities = [PostCacheEntity::class, DraftEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun postCacheDao(): PostCacheDao
    abstract fun draftDao(): DraftDao

    companion object {
        private const val DB_NAME = "dalrato_cache.db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database exists, and
         * the second check inside synchronized stops two threads from each building one.
         */
        fun get(context: Context, prefs: SecurePrefs): AppDatabase =
            instance ?: synchronized(this) {
                // The application context is stored rather than the caller's context, because the
                // singleton outlives any single screen.
                instance ?: build(context.applicationContext, prefs).also { instance = it }
            }

        private fun build(context: Context, prefs: SecurePrefs): AppDatabase {
            DatabaseKeyProvider.loadLibrary()
            // After a prefs reset the old database file is deleted, so the key fetched next opens
            // a new file instead of the existing one.
            if (prefs.wasReset) {
                context.deleteDatabase(DB_NAME)
            }
            val key = DatabaseKeyProvider.getOrCreate(prefs)
            // No migrations are registered, so a schema version change drops and recreates both
            // tables, losing cached posts and drafts.
            return Room.databaseBuilder(context, AppDatabase::class.java, DB_NAME)
                .openHelperFactory(SupportOpenHelperFactory(key))
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
