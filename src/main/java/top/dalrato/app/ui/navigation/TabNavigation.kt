/*
 * Helpers for the bottom tabs: switchTabByDelta finds a neighbouring tab route and hands it to
 * navigateToTab, which does the back-stack work.
 */
package top.dalrato.app.ui.navigation

import androidx.navigation.NavHostController

/**
 * 切到底栏的某个 tab：栈底始终是首页，tab 之间切换保存/恢复各自的状态。
 */
internal fun NavHostController.navigateToTab(route: String) {
    navigate(route) {
        popUpTo(Routes.FEED) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * 按 [tabOrder] 从当前 tab 移动 [delta] 个位置；当前页不是 tab 或已到两端时不动。
 */
internal fun switchTabByDelta(
    currentRoute: String?,
    tabOrder: List<String>,
    navController: NavHostController,
    delta: Int,
) {
    val index = tabOrder.indexOf(currentRoute)
    if (index < 0) return
    // Example: with tabOrder [a, b, c] at b, delta 1 goes to c; at c, index 3 is out of range, so
    // nothing happens.
    val target = tabOrder.getOrNull(index + delta) ?: return
    navController.navigateToTab(target)
}
