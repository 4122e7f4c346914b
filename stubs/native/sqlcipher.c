/* Stand-in for SQLCipher's native library libsqlcipher: an empty shared library, built by the Maven
 * build, so that System.loadLibrary("sqlcipher") runs as on a device. Nothing calls into it. */
