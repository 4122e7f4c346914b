// Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SupportOpenHelperFactory (sqlcipher-android).
// Its native library can't load on this JVM, so the database is opened by androidx.sqlite's framework
// helper, unencrypted; the key is taken and kept only so that callers run unchanged.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
