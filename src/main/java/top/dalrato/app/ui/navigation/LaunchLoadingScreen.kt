/*
 * Draws the full-screen launch page: the brand title in gradient text with a small progress ring
 * below it, both centered as one group. It holds no state and takes no parameters.
 */
package top.dalrato.app.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.dalrato.app.ui.components.GradientText
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.theme.BrandGradients

/**
 * 启动页（Routes.ROOT）：AppNavHost 恢复登录态期间显示，完成后由 AppNavHost 切到首页。
 */
@Composable
fun LaunchLoadingScreen() {
    // spacedBy with CenterVertically keeps the two children 20dp apart and centers the pair as one
    // block instead of spreading them over the height.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GradientText("开元表白墙", MaterialTheme.typography.headlineMedium, BrandGradients.primaryH)
        KyProgressRing(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}
