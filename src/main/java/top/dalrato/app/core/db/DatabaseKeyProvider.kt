/*
 * Loads the sqlcipher native library and returns the database key kept in SecurePrefs.
 */
package top.dalrato.app.core.db

import top.dalrato.app.core.prefs.SecurePrefs

/**
 * 本地数据库加密：SQLCipher 原生库与数据库密钥。
 */
object DatabaseKeyProvider {
    fun loadLibrary() {
        // Throws UnsatisfiedLinkError if the native library cannot be found.
        System.loadLibrary("sqlcipher")
    }

    /** 密钥保存在 [SecurePrefs]，首次调用时生成。 */
    fun getOrCreate(prefs: SecurePrefs): ByteArray = prefs.getOrCreateDatabaseKey()
}
