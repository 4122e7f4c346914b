/*
 * Logs out through the auth repository, then clears the image cache.
 */
package top.dalrato.app.ui.navigation

class LogoutTask(private val deps: AppDependencies) {
    suspend fun run() {
        deps.authRepository.logout()
        deps.imageCacheClear()
    }
}
