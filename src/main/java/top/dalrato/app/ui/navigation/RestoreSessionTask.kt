/*
 * Restores the stored session through the auth repository when run.
 */
package top.dalrato.app.ui.navigation

class RestoreSessionTask(private val deps: AppDependencies) {
    suspend fun run() {
        deps.authRepository.restoreSession()
    }
}
