package top.dalrato.app.push

/**
 * [PushTokenRepository] that does nothing.
 */
class NoopPushTokenRepository : PushTokenRepository {
    /**
     * Ignores the token; nothing is stored or sent.
     */
    override suspend fun register(token: String) {
        // intentional no-op
    }

    override suspend fun unregister() {
        // intentional no-op
    }
}
