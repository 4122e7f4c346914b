/*
 * Hosts the Compose UI: after attaching itself to ServiceLocator, the activity builds a themed
 * AppNavHost that follows the theme settings flows and the window width class. Deep links with the
 * dalrato scheme, from the launch intent or from later intents, are held in Compose state until
 * AppNavHost reports them handled. Start and stop pass the foreground state to
 * MusicPlayerController. Creation also launches a purge of expired posts.
 */
package top.dalrato.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.ui.navigation.AppNavHost
import top.dalrato.app.ui.theme.DalratoTheme

class MainActivity : ComponentActivity() {

    /**
     * The link is held in snapshot state, so setting or clearing it recomposes AppNavHost with the
     * new value.
     */
    private var pendingDeepLinkUri by mutableStateOf<Uri?>(null)

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // 把当前 Activity 交给 ServiceLocator
        ServiceLocator.attachActivity(this)
        // 处理冷启动携带的深链
        pendingDeepLinkUri = extractDeepLink(intent)

        setContent {
            val mode by ServiceLocator.themeSettings.mode.collectAsState()
            val dynamic by ServiceLocator.themeSettings.dynamicColor.collectAsState()
            val windowSize = calculateWindowSizeClass(this)
            // Only the Expanded width class counts as wide; Compact and Medium both give false.
            val isExpandedWidth = windowSize.widthSizeClass == WindowWidthSizeClass.Expanded
            // Built once, after attachActivity, so AppNavHost keeps the same dependencies and captcha manager.
            val deps = remember { ServiceLocator.dependencies() }
            DalratoTheme(themeMode = mode, dynamicColor = dynamic) {
                AppNavHost(
                    deps = deps,
                    isExpandedWidth = isExpandedWidth,
                    pendingDeepLinkUri = pendingDeepLinkUri,
                    onDeepLinkHandled = { pendingDeepLinkUri = null },
                )
            }
        }
        // 触发帖子过期清理
        lifecycleScope.launch {
            // runCatching swallows any exception from the purge, so a failed cleanup does not
            // crash the activity; the job runs in lifecycleScope and is cancelled when the
            // activity is destroyed.
            runCatching { ServiceLocator.postRepository.purgeExpired() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the intent that getIntent returns, so later reads see this intent
        // rather than the launch intent.
        setIntent(intent)
        val uri = extractDeepLink(intent)
        // Intents without a dalrato link leave an already pending link in place.
        if (uri != null) pendingDeepLinkUri = uri
    }

    /** 前后台切换时通知音频层 */
    override fun onStart() {
        super.onStart()
        MusicPlayerController.onAppForeground()
    }

    override fun onStop() {
        super.onStop()
        MusicPlayerController.onAppBackground()
    }

    /**
     * Only ACTION_VIEW intents with a dalrato scheme pass; a null intent or missing data yields
     * null.
     */
    private fun extractDeepLink(intent: Intent?): Uri? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        // The scheme comparison is exact and case-sensitive, so a link whose scheme is written in
        // uppercase yields null.
        if (uri.scheme != "dalrato") return null
        return uri
    }
}
