/*
 * Shows the given message as a short toast first, so it appears without waiting for session
 * restoration.
 */
package top.dalrato.app.ui.navigation

import android.content.Context
import android.widget.Toast

class MessageThenRestoreSession(
    private val context: Context,
    private val message: String,
    private val deps: AppDependencies,
) {
    suspend fun run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        deps.authRepository.restoreSession()
    }
}
