/*
 * Draws the floating bottom navigation bar: the tabs from a fixed table, with a round publish
 * button inserted before the third tab. The selected tab is found by comparing each tab's route
 * with currentRoute. Clicks are reported through onTabClick and onPublishClick, so navigation
 * stays with the caller. The glass preset is collected from PerformanceSettings and passed to the
 * liquid-glass background together with the shared backdrop.
 */
package top.dalrato.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.kyant.backdrop.backdrops.LayerBackdrop
import top.dalrato.app.core.prefs.PerformanceSettings
import top.dalrato.app.ui.components.CountBadge
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.liquidGlass

/**
 * The list order is the on-screen order. The publish button is placed by index 2, so inserting a
 * tab earlier in the list shifts where it appears.
 */
private val TAB_ITEMS: List<Triple<String, String, ImageVector>> = listOf(
    Triple(Routes.FEED, "首页", Icons.Filled.Home),
    Triple(Routes.DISCOVER, "发现", Icons.Filled.Explore),
    Triple(Routes.MESSAGES, "消息", Icons.Filled.Forum),
    Triple(Routes.PROFILE, "我的", Icons.Filled.Person),
)

/**
 * 液态玻璃底栏：四个 tab，中间是发布按钮。
 * 底栏吞掉落在自身上的点击与拖动，不让它们穿透到下面的内容。
 */
@Composable
fun KyBottomBar(
    currentRoute: String?,
    backdrop: LayerBackdrop?,
    performanceSettings: PerformanceSettings,
    messageUnreadCount: Int,
    onTabClick: (String) -> Unit,
    onPublishClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val preset by performanceSettings.glassPreset.collectAsStateWithLifecycle()
    // Padding comes before the fixed 64 dp height and the glass draw, so the glass covers only the
    // bar itself, not the margins. Both pointer handlers are keyed on Unit and never restart.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .height(64.dp)
            .pointerInput(Unit, KyBottomBarTapHandler)
            .pointerInput(Unit, KyBottomBarDragHandler)
            .liquidGlass(backdrop, cornerRadius = 32.dp, preset = preset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Each Triple is destructured into route, label and icon.
        TAB_ITEMS.forEachIndexed { index, (route, label, icon) ->
            // 发布按钮放在第二、三个 tab 之间。
            if (index == 2) PublishButton(onPublishClick)
            // This is an exact string match, so a route string that differs from every tab leaves
            // all tabs unselected.
            val selected = currentRoute == route
            val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            // Weight 1 gives each tab an equal share of the width left after the fixed-size
            // publish button.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .kyClickable { onTabClick(route) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    // The icon has no content description; the text label below carries the tab
                    // name.
                    Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
                    // Only the messages tab gets a badge, offset past the icon's top-right corner.
                    // The caller already passes 0 when nobody is signed in.
                    if (route == Routes.MESSAGES) CountBadge(messageUnreadCount, Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-4).dp))
                }
                Text(label, color = color, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun PublishButton(onClick: () -> Unit) {
    // A fixed 46 dp circle that takes no part in the tab weights.
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(BrandGradients.primaryH)
            .kyClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The plus icon carries the publish description for accessibility services.
        Icon(Icons.Filled.Add, contentDescription = "发布", tint = Color.White)
    }
}
