/*
 * Builds the settings pages from three private blocks: SettingsPage puts one card in a scrolling
 * list under PageScaffold, and SettingRow and SwitchRow make tap and toggle rows inside it. The
 * system page collects theme, glass, site config, auth and download state as flows and shows the
 * account entries only while logged in. The other pages each get a view model made by its factory
 * from UserRepository and render its uiState. Logout, account deletion and contact binding end in
 * tasks from the navigation package. Logout and deletion then call back so the route can move to
 * the feed.
 */
package top.dalrato.app.ui.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.launch
import top.dalrato.app.core.prefs.GlassPreset
import top.dalrato.app.data.repository.AuthState
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.ui.common.ApkDownloader
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyAlertDialog
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KySwitch
import top.dalrato.app.ui.components.KyTextField
import top.dalrato.app.ui.components.SectionTitle
import top.dalrato.app.ui.navigation.AppDependencies
import top.dalrato.app.ui.navigation.LogoutTask
import top.dalrato.app.ui.navigation.LogoutThenToast
import top.dalrato.app.ui.navigation.MessageThenRestoreSession
import top.dalrato.app.ui.navigation.Routes
import top.dalrato.app.ui.theme.ThemeMode

/** A settings page: a scrolling column of cards under the shared top bar. */
@Composable
private fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The list is marked as the haze source with the state PageScaffold passes in. Its top padding
    // is the value PageScaffold supplies, so the first card starts below the shared bar.
    PageScaffold(title = title, onBack = onBack) { hazeState, topPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
            contentPadding = PaddingValues(start = 12.dp, top = topPadding, end = 12.dp, bottom = 24.dp),
        ) {
            // All content sits in one lazy item. The list therefore only provides scrolling, and
            // the rows inside the card are composed together.
            item { KyCard(content = content) }
        }
    }
}

/**
 * clickable comes before padding in the chain, so the touch area spans the full width and includes
 * the vertical padding.
 */
@Composable
private fun SettingRow(label: String, onClick: () -> Unit) {
    Text(label, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

/**
 * The label takes weight(1f), which pushes the switch to the end. enabled reaches only the switch,
 * so the label looks the same while a save is running.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        KySwitch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** 系统设置：外观、缓存、关于与更新、账号入口与退出登录。 */
@Composable
fun SystemSettingsScreen(deps: AppDependencies, onBack: () -> Unit, onNavigate: (String) -> Unit, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mode by deps.themeSettings.mode.collectAsStateWithLifecycle()
    val dynamic by deps.themeSettings.dynamicColor.collectAsStateWithLifecycle()
    val glass by deps.performanceSettings.glassPreset.collectAsStateWithLifecycle()
    val site by deps.configRepository.siteConfig.collectAsStateWithLifecycle()
    val auth by deps.authRepository.state.collectAsStateWithLifecycle()
    // One ApkDownloader is kept per composition of this page. Its state flow drives the download
    // text and hides the button.
    val downloader = remember { ApkDownloader(context) }
    val download by downloader.state.collectAsStateWithLifecycle()
    // Runs once when the page enters composition. A failed refresh is swallowed, and the page
    // shows whatever siteConfig already holds.
    LaunchedEffect(Unit) { runCatching { deps.configRepository.refreshConfig() } }
    // Read once per composition. A throwing lookup or a null versionName both leave installed
    // null, which is shown as 未知.
    val installed = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }

    SettingsPage(title = "设置", onBack = onBack) {
        SectionTitle("外观")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A pill is selected when the collected mode equals its ThemeMode. Tapping writes
            // through setMode, and the new flow value moves the selection.
            listOf(ThemeMode.System to "跟随系统", ThemeMode.Light to "浅色", ThemeMode.Dark to "深色").forEach { (m, label) ->
                KyFilterPill(label, mode == m, { deps.themeSettings.setMode(m) })
            }
        }
        // This switch is always enabled. Changes go straight to setDynamicColor through a function
        // reference.
        SwitchRow("动态取色", dynamic, true, deps.themeSettings::setDynamicColor)
        Text("玻璃样式", style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassPreset.entries.forEach { p -> KyFilterPill(p.label, glass == p, { deps.performanceSettings.setGlassPreset(p) }) }
        }
        SettingRow("特效与性能") { onNavigate(Routes.PERFORMANCE) }
        // A failure to clear cached posts is swallowed, so the image cache is still cleared and
        // the toast still shows.
        SettingRow("清除缓存") {
            scope.launch {
                runCatching { deps.postRepository.clearAllCached() }
                deps.imageCacheClear()
                Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show()
            }
        }
        // These rows appear or disappear on each recomposition as auth switches between LoggedIn
        // and any other state.
        if (auth is AuthState.LoggedIn) {
            SectionTitle("账号")
            SettingRow("编辑资料") { onNavigate(Routes.EDIT_PROFILE) }
            SettingRow("通知设置") { onNavigate(Routes.NOTIFICATION_SETTINGS) }
            SettingRow("隐私设置") { onNavigate(Routes.PRIVACY_SETTINGS) }
            SettingRow("账号安全") { onNavigate(Routes.ACCOUNT_SECURITY) }
            SettingRow("关注请求") { onNavigate(Routes.FOLLOW_REQUESTS) }
            SettingRow("黑名单") { onNavigate(Routes.BLOCKED_USERS) }
            SettingRow("导出我的数据") { onNavigate(Routes.EXPORT_DATA) }
            SettingRow("注销账号") { onNavigate(Routes.DELETE_ACCOUNT) }
        }
        SectionTitle("关于")
        // Static pages share one route: Routes.staticPage carries the path and title that the
        // STATIC_PAGE route reads back as arguments.
        SettingRow("关于我们") { onNavigate(Routes.staticPage("/about", "关于我们")) }
        SettingRow("用户协议") { onNavigate(Routes.staticPage("/agreement", "用户协议")) }
        SettingRow("隐私政策") { onNavigate(Routes.staticPage("/privacy", "隐私政策")) }
        SettingRow("联系我们") { onNavigate(Routes.CONTACT) }
        SettingRow("赞助支持") { onNavigate(Routes.SPONSOR) }
        val latest = site.aboutApkVersion
        val apkUrl = site.aboutApkUrl
        // With installed "1.2.0" and latest "1.3.0" this reads "当前版本 1.2.0 · 最新版本 1.3.0". With
        // latest null only the current version is shown.
        Text("当前版本 ${installed ?: "未知"}" + (latest?.let { " · 最新版本 $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
        when (val d = download) {
            is ApkDownloader.State.Downloading -> Text("下载中 ${d.progress.percent}%")
            is ApkDownloader.State.Done -> Text("已下载：${d.apkFile.name}")
            is ApkDownloader.State.Failed -> Text(d.message, color = MaterialTheme.colorScheme.error)
            ApkDownloader.State.Idle -> Unit
        }
        // The button needs a non-blank URL, a known latest version that differs from installed as
        // a string, and no running download. Installed null with latest "1.3.0" also shows it,
        // because null != "1.3.0".
        if (!apkUrl.isNullOrBlank() && latest != null && latest != installed && download !is ApkDownloader.State.Downloading) {
            KyGradientButton(text = "下载新版本", onClick = { downloader.start(apkUrl) })
        }
        if (auth is AuthState.LoggedIn) {
            KyGradientButton(text = "退出登录", onClick = {
                scope.launch {
                    // onLoggedOut runs only after the logout task has returned, so navigating to
                    // the feed never comes before it.
                    LogoutTask(deps).run()
                    onLoggedOut()
                }
            })
        }
    }
}

/** 通知设置：站内通知总开关。 */
@Composable
fun NotificationSettingsScreen(repository: UserRepository, onBack: () -> Unit) {
    // viewModel() keeps the instance in the nearest ViewModelStoreOwner, so state outlives
    // recomposition. The factory is only used to create it the first time.
    val vm: NotificationSettingsViewModel = viewModel(factory = NotificationSettingsViewModel.factory(repository))
    val state by vm.uiState.collectAsStateWithLifecycle()
    SettingsPage(title = "通知设置", onBack = onBack) {
        val settings = state.settings
        // Loaded settings win over the other branches, so a save error shows inline under the
        // switch. The spinner shows only while nothing has loaded, and any other case is a retry
        // screen.
        when {
            settings != null -> {
                SwitchRow("接收通知", settings.userEnabled, !state.isSaving, SetEnabledReference(vm))
                // The note does not disable the switch: the user setting can still be changed
                // while the site setting is off.
                if (!settings.siteEnabled) Text("站点暂未开启通知推送", style = MaterialTheme.typography.bodySmall)
                settings.email?.let { Text("通知邮箱：$it", style = MaterialTheme.typography.bodySmall) }
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            state.isLoading -> KyProgressRing()
            else -> ErrorRetry(state.errorMessage ?: "加载失败", RetryReference(vm))
        }
    }
}

/** 隐私设置：私密账号、在线状态。 */
@Composable
fun PrivacySettingsScreen(repository: UserRepository, onBack: () -> Unit) {
    val vm: PrivacySettingsViewModel = viewModel(factory = PrivacySettingsViewModel.factory(repository))
    val state by vm.uiState.collectAsStateWithLifecycle()
    SettingsPage(title = "隐私设置", onBack = onBack) {
        val profile = state.profile
        when {
            profile != null -> {
                // Both switches are disabled together while any save runs, so the two privacy
                // flags are never written at the same time from this page.
                SwitchRow("私密账号（关注需经你同意）", profile.isPrivate, !state.isSaving, SetPrivateReference(vm))
                SwitchRow("显示在线状态", profile.showOnlineStatus, !state.isSaving, SetShowOnlineStatusReference(vm))
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            state.isLoading -> KyProgressRing()
            else -> ErrorRetry(state.errorMessage ?: "加载失败", LoadReference(vm))
        }
    }
}

/** 账号安全：修改密码，绑定邮箱或手机。 */
@Composable
fun AccountSecurityScreen(repository: UserRepository, onBack: () -> Unit, onBindContact: () -> Unit) {
    val context = LocalContext.current
    val vm: ChangePasswordViewModel = viewModel(factory = ChangePasswordViewModel.factory(repository))
    val state by vm.uiState.collectAsStateWithLifecycle()
    // The three password inputs live in the composition, not in the view model. They are emptied
    // only by the callback given to submit.
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    SettingsPage(title = "账号安全", onBack = onBack) {
        SectionTitle("修改密码")
        PasswordField("当前密码", old) { old = it }
        PasswordField("新密码（至少 8 位）", new) { new = it }
        PasswordField("确认新密码", confirm) { confirm = it }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The callback passed to submit shows its message as a toast and empties all three fields.
        KyGradientButton(text = "修改密码", isLoading = state.isSubmitting, onClick = {
            vm.submit(old, new, confirm) { msg ->
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                old = ""; new = ""; confirm = ""
            }
        })
        SettingRow("绑定邮箱 / 手机号", onBindContact)
    }
}

/**
 * Masks the text and asks for a password keyboard. The value and updates stay with the caller.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    KyTextField(
        value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/** 绑定邮箱或手机：发送验证码后提交，成功后刷新登录态。 */
@Composable
fun BindContactScreen(deps: AppDependencies, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vm: BindContactViewModel = viewModel(factory = BindContactViewModel.factory(deps.userRepository))
    val state by vm.uiState.collectAsStateWithLifecycle()
    SettingsPage(title = "绑定邮箱 / 手机号", onBack = onBack) {
        // Either contact shows 未绑定 when the profile has no value for it.
        state.profile?.let { Text("邮箱：${it.email ?: "未绑定"} · 手机：${it.phone ?: "未绑定"}", style = MaterialTheme.typography.bodySmall) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The bind type is the plain string "email" or "phone". The target field's label
            // follows the same comparison.
            KyFilterPill("邮箱", state.type == "email", { vm.setType("email") })
            KyFilterPill("手机号", state.type == "phone", { vm.setType("phone") })
        }
        KyTextField(
            value = state.target, onValueChange = SetTargetReference(vm), modifier = Modifier.fillMaxWidth(),
            label = { Text(if (state.type == "email") "邮箱" else "手机号") }, singleLine = true,
        )
        KyTextField(
            value = state.code, onValueChange = SetCodeReference(vm), modifier = Modifier.fillMaxWidth(),
            label = { Text("验证码") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        // With countdown 42 the button reads "42 秒后重发" and stays disabled. It is enabled again
        // only when the countdown is back at 0.
        KyGradientButton(
            text = if (state.countdown > 0) "${state.countdown} 秒后重发" else "发送验证码",
            onClick = SendCodeReference(vm), enabled = state.countdown == 0, isLoading = state.isSending,
        )
        state.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The submit callback launches MessageThenRestoreSession in this page's scope. The page
        // stays open afterwards, because no navigation is called here.
        KyGradientButton(text = "绑定", isLoading = state.isSubmitting, onClick = {
            vm.submit { msg -> scope.launch { MessageThenRestoreSession(context, msg, deps).run() } }
        })
    }
}

/** 注销账号：输入密码并确认后注销，随后退出登录。 */
@Composable
fun DeleteAccountScreen(deps: AppDependencies, onBack: () -> Unit, onDeleted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vm: DeleteAccountViewModel = viewModel(factory = DeleteAccountViewModel.factory(deps.userRepository))
    val state by vm.uiState.collectAsStateWithLifecycle()
    var password by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    SettingsPage(title = "注销账号", onBack = onBack) {
        Text("注销后账号与数据将被删除且无法恢复。", color = MaterialTheme.colorScheme.error)
        PasswordField("当前密码", password) { password = it }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button needs a non-blank password and only opens the confirmation dialog. No request
        // is sent from here.
        KyGradientButton(text = "注销账号", isLoading = state.isSubmitting, enabled = password.isNotBlank(), onClick = { confirming = true })
    }
    // The dialog is composed outside SettingsPage, so it appears over the page rather than inside
    // the card.
    if (confirming) {
        // confirming is cleared before submit, which closes the dialog at once. The callback logs
        // out and shows the message, then calls onDeleted, which moves to the feed.
        KyAlertDialog(
            onDismissRequest = { confirming = false }, title = "确认注销账号？", text = "此操作无法撤销。",
            confirmText = "注销", isDestructive = true,
            onConfirm = {
                confirming = false
                vm.submit(password) { msg -> scope.launch { LogoutThenToast(deps, context, msg).run(); onDeleted() } }
            },
        )
    }
}
