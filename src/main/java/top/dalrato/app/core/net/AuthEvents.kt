/*
 * Broadcasts unauthorized signals to collectors of unauthorized.
 */
package top.dalrato.app.core.net

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 未授权事件总线。
 */
object AuthEvents {
    private val _unauthorized = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
    )
    val unauthorized: SharedFlow<Unit> = _unauthorized.asSharedFlow()

    fun notifyUnauthorized() {
        // tryEmit does not suspend; signals sent with no collector, or while the one-slot buffer
        // is full, are lost.
        _unauthorized.tryEmit(Unit)
    }
}
