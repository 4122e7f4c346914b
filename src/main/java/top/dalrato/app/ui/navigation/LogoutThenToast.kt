/*
 * Logs out, then shows the given message as a long toast once the suspending logout call returns.
 */
package top.dalrato.app.ui.navigation

import android.content.Context
import android.widget.Toast

class LogoutThenToast(
    private val deps: AppDependencies,
    private val context: Context,
    private val message: String,
) {
    suspend fun run() {
        deps.authRepository.logout()
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
