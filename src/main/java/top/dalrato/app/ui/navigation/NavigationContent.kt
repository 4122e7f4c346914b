/*
 * Holds two shared composable lambdas: a navigation destination that shows the launch loading
 * screen whatever back-stack entry it gets, and row content for a button labelled 返回首页.
 */
package top.dalrato.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object NavigationContent {
    val loadingScreenDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LaunchLoadingScreen()
    }

    val backHomeButtonContent: @Composable RowScope.() -> Unit = {
        Text("返回首页")
    }
}
