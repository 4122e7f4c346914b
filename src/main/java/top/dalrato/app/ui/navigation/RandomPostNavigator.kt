/*
 * Fetches a random post and opens its detail route, or shows a short toast when none is available.
 */
package top.dalrato.app.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController

class RandomPostNavigator(
    private val navController: NavHostController,
    private val context: Context,
    private val deps: AppDependencies,
) {
    suspend fun openRandomPost() {
        // runCatching turns any failure from the repository into null, so errors and a missing
        // post both end in the toast.
        val post = runCatching { deps.postRepository.randomPost() }.getOrNull()
        if (post != null) {
            navController.navigate(Routes.postDetail(post.id)) { launchSingleTop = true }
        } else {
            Toast.makeText(context, "暂时没有可看的帖子", Toast.LENGTH_SHORT).show()
        }
    }
}
