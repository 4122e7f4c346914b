/*
 * Contract for wiping user-specific data through one suspend method.
 */
package top.dalrato.app.data.repository

interface SessionCacheCleaner {
    suspend fun clearUserData()
}
