/*
 * Builds two settings pages, contact and sponsor, on a shared scaffold. Each page collects the
 * site config as lifecycle-aware state and starts one refresh when it enters composition. The
 * contact page turns JSON account lists into tappable rows and puts the QQ group link and QR code
 * behind login. The sponsor page keeps one nullable URL that opens and closes an image viewer.
 * PageScaffold lays the content under an overlaid top bar and passes the shared haze state and the
 * top-bar height down to the content.
 */
package top.dalrato.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.QrCode2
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
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.serialization.builtins.ListSerializer
import top.dalrato.app.R
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.ui.components.EmptyState
import top.dalrato.app.ui.components.ImageViewerDialog
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.SectionTitle
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.BrandPrimary
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 联系我们：QQ 群、抖音、快手账号。群二维码对未登录用户模糊显示，点按提示登录。
 */
@Composable
fun ContactScreen(
    configRepository: ConfigRepository,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onOpenExternal: (String) -> Unit,
    onRequireLogin: () -> Unit,
) {
    val siteConfig by configRepository.siteConfig.collectAsStateWithLifecycle()
    // LaunchedEffect(Unit) runs once each time the screen enters composition. runCatching swallows
    // any exception, so a failed refresh leaves the current siteConfig on screen instead of
    // crashing.
    LaunchedEffect(Unit) { runCatching { configRepository.refreshConfig() } }
    // This is re-parsed on every recomposition, not remembered. Blank or malformed JSON yields an
    // empty list, and an empty list hides that platform's section below.
    val douyin = parseAccounts(siteConfig.aboutDouyinAccounts)
    val kuaishou = parseAccounts(siteConfig.aboutKuaishouAccounts)
    PageScaffold(title = "联系我们", onBack = onBack) { hazeState, topPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
            contentPadding = PaddingValues(start = 12.dp, top = topPadding, end = 12.dp, bottom = bottomBarSpace() + 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item("qq") {
                Column {
                    SectionTitle("QQ 群")
                    KyCard {
                        // The join button appears only when a link is configured. When logged out,
                        // the same button calls onRequireLogin instead of opening the link.
                        if (!siteConfig.aboutQqGroupLink.isNullOrBlank()) {
                            KyGradientButton(
                                text = if (isLoggedIn) "加入 QQ 群" else "登录后加入 QQ 群",
                                onClick = { if (isLoggedIn) siteConfig.aboutQqGroupLink?.let(onOpenExternal) else onRequireLogin() },
                                icon = Icons.Filled.Groups,
                            )
                        }
                        // QrCodeBlock draws nothing when the QR value does not resolve to a URL,
                        // so the card may hold only the button, or nothing at all.
                        QrCodeBlock(siteConfig.aboutQqGroupQrcode, "群二维码", locked = !isLoggedIn, onLockClick = onRequireLogin)
                    }
                }
            }
            // The item keys stay fixed per section, so a list that appears or disappears after a
            // refresh does not disturb the other items.
            if (douyin.isNotEmpty()) item("douyin") { SocialSection("抖音", douyin, onOpenExternal) }
            if (kuaishou.isNotEmpty()) item("kuaishou") { SocialSection("快手", kuaishou, onOpenExternal) }
            // The empty state needs all four sources to be absent. For example, a blank link, a
            // null QR code and two empty account lists show "暂无联系方式". A single configured source
            // suppresses it.
            if (siteConfig.aboutQqGroupLink.isNullOrBlank() && siteConfig.aboutQqGroupQrcode.isNullOrBlank()
                && douyin.isEmpty() && kuaishou.isEmpty()
            ) {
                item("empty") { EmptyState(illustration = R.drawable.empty_browse, title = "暂无联系方式", subtitle = "站点管理员尚未配置联系方式") }
            }
        }
    }
}

@Composable
fun SponsorScreen(configRepository: ConfigRepository, onBack: () -> Unit) {
    val siteConfig by configRepository.siteConfig.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { runCatching { configRepository.refreshConfig() } }
    // A null value means the viewer is closed. A non-null value is the resolved URL of the QR
    // image being viewed.
    var viewerUrl by remember { mutableStateOf<String?>(null) }
    // The dialog is given a one-image list starting at index 0. Dismissing it resets the state to
    // null, which removes the dialog on the next composition.
    viewerUrl?.let { ImageViewerDialog(listOf(it), initialIndex = 0, onDismiss = { viewerUrl = null }) }
    PageScaffold(title = "赞助支持", onBack = onBack) { hazeState, topPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
            contentPadding = PaddingValues(start = 12.dp, top = topPadding, end = 12.dp, bottom = bottomBarSpace() + 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item("intro") { EmptyState(illustration = R.drawable.empty_good, title = "感谢支持", subtitle = "站点免费运营，维护实属不易") }
            item("qr") {
                KyCard(contentPadding = PaddingValues(16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Both tiles use weight(1f), so they split the row width equally. The
                        // click sets the viewer URL only when the value resolves, which matches
                        // the disabled click inside SponsorQr.
                        SponsorQr(siteConfig.aboutWechatPayQrcode, "微信支付", Color(0xFF10B981), Modifier.weight(1f)) {
                            resolveMediaUrl(siteConfig.aboutWechatPayQrcode)?.let { viewerUrl = it }
                        }
                        SponsorQr(siteConfig.aboutAlipayQrcode, "支付宝", Color(0xFF3B82F6), Modifier.weight(1f)) {
                            resolveMediaUrl(siteConfig.aboutAlipayQrcode)?.let { viewerUrl = it }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PageScaffold(title: String, onBack: () -> Unit, content: @Composable (HazeState, Dp) -> Unit) {
    // The HazeState is remembered, so one instance is shared between the content (as haze source)
    // and the top bar across recompositions.
    val hazeState = remember { HazeState() }
    val dark = isDarkScheme()
    Box(Modifier.fillMaxSize()) {
        // The transparent container lets the aurora background show through. The zero content
        // insets stop the Scaffold from adding system-bar padding, because callers pad their first
        // item with the topBarSpace value passed into content.
        Scaffold(
            modifier = Modifier.fillMaxSize().aurora(BrandPrimary, if (dark) 0.12f else 0.07f, 0.9f, 0.5f, 0f),
            containerColor = Color.Transparent, contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) { content(hazeState, topBarSpace()) }
        }
        // The top bar is placed after the Scaffold inside the Box, so it draws over the content,
        // and the list scrolls beneath it.
        KyTopBar(title = title, onBack = onBack, hazeState = hazeState, modifier = Modifier.align(Alignment.TopCenter))
    }
}

@Composable
private fun QrCodeBlock(qrcode: String?, label: String, locked: Boolean, onLockClick: () -> Unit) {
    // Returning early here skips the spacer, the image and the caption entirely when no URL
    // resolves.
    val url = resolveMediaUrl(qrcode) ?: return
    Spacer(Modifier.height(12.dp))
    Box(
        modifier = Modifier.fillMaxWidth().kyClickable(pressedScale = 0.985f) { if (locked) onLockClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The blur is added after the clip and only when locked. The lock icon and text then sit
        // centered on top of the blurred image in the same Box.
        AsyncImage(model = url, contentDescription = label,
            modifier = Modifier.size(150.dp).clip(KyShapes.media).then(if (locked) Modifier.blur(14.dp) else Modifier),
            contentScale = ContentScale.Fit)
        if (locked) Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Lock, null, Modifier.size(26.dp), tint = Color.White)
            Spacer(Modifier.height(4.dp))
            Text("登录后查看", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
    Spacer(Modifier.height(6.dp))
    // The caption switches with the lock state: the label plus a login note when locked, scan
    // instructions otherwise.
    Text(if (locked) "$label（登录后可见）" else "扫码进群 · 点击图片可放大", modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun SocialSection(title: String, accounts: List<SocialAccount>, onOpen: (String) -> Unit) {
    Column {
        SectionTitle(title)
        KyCard(contentPadding = PaddingValues(vertical = 4.dp, horizontal = 0.dp)) {
            // Each account becomes one row. A tap calls onOpen only when the link is non-blank, so
            // rows without links still show but do nothing.
            accounts.forEach { account ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .kyClickable(pressedScale = 0.99f) { if (account.link.isNotBlank()) onOpen(account.link) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(34.dp).clip(KyShapes.chip).background(BrandGradients.primaryH), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Campaign, null, Modifier.size(18.dp), tint = Color.White)
                    }
                    Spacer(Modifier.width(12.dp))
                    // A blank account name falls back to the section title, such as "抖音". The
                    // weight(1f) pushes the open icon to the row's end.
                    Text(account.name.ifBlank { title }, modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium)
                    Icon(Icons.Filled.OpenInNew, "打开", Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
                }
            }
        }
    }
}

@Composable
private fun SponsorQr(qrcode: String?, label: String, accent: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A null URL drives both the placeholder branch below and enabled = false on the clickable, so
    // an unconfigured tile cannot be tapped.
    val url = resolveMediaUrl(qrcode)
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The aspectRatio(1f) keeps the tile square at whatever width the weighted parent gives
        // it.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(KyShapes.media)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .kyClickable(pressedScale = 0.98f, enabled = url != null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (url != null) {
                AsyncImage(model = url, contentDescription = label,
                    modifier = Modifier.fillMaxSize().padding(14.dp), contentScale = ContentScale.Fit)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.QrCode2, null, Modifier.size(34.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f))
                    Spacer(Modifier.height(6.dp))
                    Text("暂未配置", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The label chip uses the accent at 14% alpha as its background and the full accent as its
        // text color.
        Box(Modifier.clip(KyShapes.chip).background(accent.copy(alpha = 0.14f)).padding(horizontal = 12.dp, vertical = 4.dp)) {
            Text(label, color = accent, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * A null or blank input returns an empty list without attempting to decode. Any decoding failure,
 * such as a JSON object instead of an array, or invalid text, is caught and also becomes an empty
 * list.
 */
private fun parseAccounts(json: String?): List<SocialAccount> {
    if (json.isNullOrBlank()) return emptyList()
    return runCatching { appJson.decodeFromString(ListSerializer(SocialAccount.serializer()), json) }.getOrDefault(emptyList())
}
