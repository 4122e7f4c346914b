/*
 * Collects a unit signal flow where each emission clears the stored session locally, then routes
 * the user to the login screen.
 */
package top.dalrato.app.ui.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

class LoginRedirectCollector(
    private val deps: AppDependencies,
    private val navController: NavHostController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        deps.authRepository.clearSessionLocally()
        // Skipping when already on login avoids stacking a duplicate entry.
        if (navController.currentDestination?.route != Routes.LOGIN) {
            navController.navigate(Routes.LOGIN) { launchSingleTop = true }
        }
    }
}
