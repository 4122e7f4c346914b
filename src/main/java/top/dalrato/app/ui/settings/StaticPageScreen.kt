/*
 * Shows one text page chosen by path from the cloud site config, and refreshes that config each
 * time the path is entered. A spinner stays up while all three texts are blank and the 6-second
 * timer has not run out. After that a lazy list shows the body card; the "/about" path also gets a
 * FAQ, a changelog and a version card. The top bar is drawn over the content and blurs it through
 * a shared HazeState. FaqCard is one collapsible question-and-answer card.
 */
package top.dalrato.app.ui.settings

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import top.dalrato.app.core.net.appJson
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.SectionTitle
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.isDarkScheme

/** 关于 / 用户协议 / 隐私政策（+ FAQ / 更新日志）。 */
@Composable
fun StaticPageScreen(
    title: String,
    path: String,
    configRepository: ConfigRepository,
    onBack: () -> Unit,
) {
    // Collected as state, so the screen recomposes when the refresh below makes the repository
    // emit a new config.
    val site by configRepository.siteConfig.collectAsStateWithLifecycle()
    // 每次进入页面都在后台刷新一次中枢配置再读，保证收到的是刚下发的最新版本。
    LaunchedEffect(path) { runCatching { configRepository.refreshConfig() } }

    // 正文为空就「正在从云端读取…」，但设一个超时兜底，避免云端一直不返回时无限转圈。
    var timedOut by remember(path) { mutableStateOf(false) }
    // Keyed on path, so each new path resets the flag and starts the 6000 ms countdown again.
    // Leaving the screen cancels the effect, and the flag stays false.
    LaunchedEffect(path) { timedOut = false; delay(6000); timedOut = true }

    // 关于页的 FAQ(JSON) 也是云端下发的，一起解析好用。
    val faq = remember(site.aboutFaq) {
        // Keyed on the raw JSON string, so it is decoded only when that string changes. A null
        // string gives an empty list, and so does a decode failure because getOrNull turns it into
        // null. Bad JSON hides the FAQ instead of crashing the screen.
        site.aboutFaq?.let {
            runCatching { appJson.decodeFromString(ListSerializer(FaqItem.serializer()), it) }
                .getOrNull()
        }.orEmpty()
    }

    // Every path other than "/agreement" and "/privacy", including "/about", falls back to the
    // intro text.
    val body = when (path) {
        "/agreement" -> site.aboutUserAgreement
        "/privacy" -> site.aboutPrivacyPolicy
        else -> site.aboutIntro
    }
    // The spinner shows only while all three texts are blank. If the agreement has arrived but the
    // privacy policy is blank, "/privacy" is not loading, and its card shows the "暂无内容"
    // placeholder instead.
    val loading = body.isNullOrBlank() && site.aboutUserAgreement.isNullOrBlank() &&
        site.aboutPrivacyPolicy.isNullOrBlank() && site.aboutIntro.isNullOrBlank()
    // The same HazeState goes to hazeSource on the Scaffold and to KyTopBar, so the bar blurs
    // whatever scrolls beneath it.
    val hazeState = remember { HazeState() }

    // Children are drawn in order, so the top bar declared after the Scaffold sits on top of the
    // content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.5f, 0f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { pad ->
            if (loading && !timedOut) {
                // Once the timer fires with the texts still blank, this branch gives way to the
                // list, which shows the placeholder text.
                Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        KyProgressRing(Modifier.size(28.dp))
                        Spacer(Modifier.height(12.dp))
                        Text("正在从云端读取…", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            } else {
                // The top content padding reserves room for the overlaid top bar, so the first
                // card starts below it. The bottom padding adds 16dp beyond the bottom bar space.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(pad),
                    contentPadding = PaddingValues(
                        start = 12.dp, top = topBarSpace(), end = 12.dp, bottom = bottomBarSpace() + 16.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A null body and a blank body both fall back to "暂无内容".
                    item(key = "body") {
                        KyCard {
                            Text(
                                body?.ifBlank { "暂无内容" } ?: "暂无内容",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                lineHeight = 24.sp,
                            )
                        }
                    }
                    // 关于页附带 FAQ 折叠、更新日志与版本信息。
                    if (path == "/about") {
                        // The section title and cards appear only when the decoded list has at
                        // least one entry.
                        if (faq.isNotEmpty()) {
                            item(key = "faqTitle") { SectionTitle("常见问题") }
                            // Keys are built from the index ("faq0", "faq1", …), so each card's
                            // expanded state follows its position in the list, not its content.
                            items(faq.size, key = { "faq$it" }) { FaqCard(faq[it]) }
                        }
                        // The changelog section is added only for a non-blank value, so the `?:
                        // ""` below is there only to satisfy nullability.
                        if (!site.aboutChangelog.isNullOrBlank()) {
                            item(key = "logTitle") { SectionTitle("更新日志") }
                            item(key = "log") { KyCard { Text(site.aboutChangelog ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 20.sp) } }
                        }
                        item(key = "version") {
                            KyCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // weight(1f) lets this column take the free width, which
                                    // pushes the online version label to the right edge.
                                    Column(Modifier.weight(1f)) {
                                        Text(site.siteName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                                        Spacer(Modifier.height(2.dp))
                                        Text("当前版本 v4.4.0 · 内容与网页同步", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    // The server-reported version label is added only when the
                                    // config has one.
                                    site.aboutApkVersion?.let {
                                        Text("线上 v$it", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Medium, color = brandPrimary)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Aligned to the top center of the Box and passed the shared hazeState, so it blurs the
        // Scaffold content behind it.
        KyTopBar(title, onBack, modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}

/**
 * Renders one FAQ entry that toggles between showing only the question and showing the answer too.
 */
@Composable
private fun FaqCard(item: FaqItem) {
    // Each card starts collapsed and keeps its own flag for as long as it stays in composition.
    var open by remember { mutableStateOf(false) }
    // The arrow animates between 0° and 180° with a spring, so it points up while the card is
    // open.
    val rotation by animateFloatAsState(
        targetValue = if (open) 180f else 0f, animationSpec = spring(dampingRatio = 0.8f, stiffness = 500f), label = "faqArrow",
    )
    // The whole card is the tap target, and each tap flips the open flag.
    KyCard(
        modifier = Modifier.kyClickable(pressedScale = 0.99f) { open = !open },
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(22.dp).clip(KyShapes.chip).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                Text("Q", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.width(10.dp))
            Text(item.q, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
            // The content description switches between "收起" and "展开" to match the action a tap
            // would take.
            Icon(Icons.Filled.KeyboardArrowDown, if (open) "收起" else "展开", modifier = Modifier.size(20.dp).rotate(rotation), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (open) {
            Spacer(Modifier.height(8.dp))
            // The 32dp start padding equals the 22dp badge plus the 10dp spacer, so the answer
            // lines up with the question text.
            Text(item.a, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 20.sp, modifier = Modifier.padding(start = 32.dp))
        }
    }
}
