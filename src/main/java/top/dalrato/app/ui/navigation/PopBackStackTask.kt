/*
 * Pops the top destination off the navigation back stack when run.
 */
package top.dalrato.app.ui.navigation

import androidx.navigation.NavHostController

class PopBackStackTask(private val navController: NavHostController) {
    suspend fun run() {
        navController.popBackStack()
    }
}
