/*
 * Contract for registering and clearing a push token; both calls suspend.
 */
package top.dalrato.app.push

interface PushTokenRepository {
    suspend fun register(token: String)
    suspend fun unregister()
}
