/*
 * Builds the profile-editing screen. A view model, created through its factory, holds the editable
 * profile and the upload state; the composables here only render that state and pass user actions
 * back to it. Picked images go as URIs to the view model for upload, and text edits go through the
 * NicknameChangeAction and BioChangeAction wrappers. Messages from the view model appear in a
 * snackbar and are cleared afterwards, and the save button asks the view model to save before
 * calling back to the caller. The music section reads and writes the shared MusicPlayerController
 * state directly, so its changes never go through the save button.
 */
package top.dalrato.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.launch
import top.dalrato.app.core.audio.MusicPlayerController
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.data.upload.ImageBytesReader
import top.dalrato.app.data.upload.ImageUploader
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KySlider
import top.dalrato.app.ui.components.KySwitch
import top.dalrato.app.ui.components.KyTextField
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * "编辑资料"屏：
 * 
 * - 顶部玻璃 TopBar：返回 + "保存"按钮 (有改动且不在忙碌/加载时可用)
 * - 主页形象：封面 140dp + 头像 84dp 圆形，点击上传
 * - 基本资料：昵称 (10字) + 个人介绍 (150字)
 * - 个人标签：性别；年级 (有可选项时显示)
 * - 音乐播放器设置
 * - 底部注释："昵称与头像修改后需要经过审核，通过后才会对外展示"
 */
@Composable
fun EditProfileScreen(
    userRepository: UserRepository,
    configRepository: ConfigRepository,
    imageUploader: ImageUploader,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    // 点击音乐分组里的"管理"时回调。
    onManageMusic: () -> Unit = {},
) {
    // LocalContext is usually the activity, but only its application context is handed to
    // ImageBytesReader, and that context outlives the activity.
    val context = LocalContext.current
    // viewModel returns the instance already stored for this owner when there is one, so the
    // factory and the ImageBytesReader built on each recomposition are used only the first time
    // the view model is created.
    val vm: EditProfileViewModel =
        viewModel(
            factory =
                EditProfileViewModel.factory(
                    userRepository = userRepository,
                    configRepository = configRepository,
                    imageUploader = imageUploader,
                    imageBytesReader = ImageBytesReader(context.applicationContext),
                ),
        )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // updates made in the background are picked up when the screen returns.
    val state by vm.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // This scope lives as long as this composable stays in composition, and it lets the
    // non-suspending save callback show a snackbar.
    val scope = rememberCoroutineScope()

    // GetContent filters by the MIME type given at launch, and it delivers a null URI when the
    // user backs out of the picker, so in that case nothing is uploaded.
    val pickAvatar =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) vm.uploadAvatar(uri)
        }
    val pickCover =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) vm.uploadCover(uri)
        }

    // The effect is keyed on the message text and leaves composition whenever message is null, so
    // an identical message arriving after a clear still starts a fresh effect. showSnackbar
    // suspends until the snackbar is dismissed or times out, so clearError runs only afterwards.
    // If a different message replaces this one first, the effect is cancelled and restarted with
    // the new text.
    state.message?.let { msg ->
        LaunchedEffect(msg) {
            snackbar.showSnackbar(msg)
            vm.clearError()
        }
    }

    // 玻璃材质 TopBar 需要未被悬浮条自身截掉的渐变背景作 haze 源。
    val hazeState = remember { HazeState() }
    // topIndent becomes top padding inside the scrolling column, so the first card starts below
    // the floating bar but can still scroll under it.
    val topIndent = topBarSpace()

    Box(Modifier.fillMaxSize()) {
        // The aurora background and hazeSource sit on the Scaffold so that the top bar, drawn as a
        // later child of the same Box, can blur it. The zero contentWindowInsets stop the inner
        // padding from adding system-bar insets, which leaves the top gap to topIndent alone.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .aurora(
                    brandPrimary,
                    if (isDarkScheme()) 0.12f else 0.07f,
                    0.9f,
                    0.2f,
                    0f,
                )
                .hazeSource(hazeState),
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            if (state.isLoading) {
                // 加载中占位
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    KyProgressRing()
                }
            } else if (state.loadError != null) {
                // state is a delegated local, so the null check above does not smart-cast
                // loadError, and the elvis supplies a non-null String. Retrying is handed to
                // RetryLoadAction.
                Box(Modifier.padding(padding)) { ErrorRetry(state.loadError ?: "", RetryLoadAction(vm)) }
            } else {
                // imePadding comes after verticalScroll, so the keyboard height is added as
                // padding to the scrolled content instead of shrinking the viewport. This lets the
                // lower fields scroll up above the keyboard.
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .verticalScroll(rememberScrollState())
                            .imePadding()
                            .padding(start = 16.dp, top = topIndent, end = 16.dp, bottom = 16.dp),
                ) {
                    SectionCard(title = "主页形象") {
                        // Each picker gets its own upload flag from the view model, so a picker
                        // stops taking clicks only while its own upload runs.
                        CoverPicker(
                            coverUrl = state.coverUrl,
                            isUploading = state.isUploadingCover,
                            onClick = { pickCover.launch("image/*") },
                        )
                        Spacer(Modifier.height(12.dp))
                        AvatarPicker(
                            avatarUrl = state.avatarUrl,
                            isUploading = state.isUploadingAvatar,
                            onClick = { pickAvatar.launch("image/*") },
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    SectionCard(title = "基本资料") {
                        // The counter shows the raw String length in UTF-16 units: "小明" reads
                        // 2/10, while an emoji outside the basic plane counts as 2. Whether input
                        // past 10 is refused is left to NicknameChangeAction.
                        KyTextField(
                            value = state.nickname,
                            onValueChange = NicknameChangeAction(vm),
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("昵称") },
                            singleLine = true,
                            supportingText = {
                                Text("${state.nickname.length}/10")
                            },
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                                ),
                            shape = KyShapes.chip,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The fixed 120dp height makes this a multi-line box. Its counter follows
                        // the same length rule against 150.
                        KyTextField(
                            value = state.bio,
                            onValueChange = BioChangeAction(vm),
                            modifier = Modifier.fillMaxWidth().height(120.dp),
                            label = { Text("个人介绍") },
                            supportingText = {
                                Text("${state.bio.length}/150")
                            },
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                                ),
                            shape = KyShapes.chip,
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    SectionCard(title = "个人标签") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A pill is selected only when state.gender equals that entry exactly,
                            // so a gender value that is not in GENDERS leaves every pill
                            // unselected.
                            EditProfileUiState.GENDERS.forEach { g ->
                                KyFilterPill(
                                    label = g,
                                    selected = state.gender == g,
                                    onClick = { vm.onGenderChange(g) },
                                )
                            }
                        }
                        // The grade row is left out entirely when gradeOptions is empty. When
                        // shown, it scrolls sideways, because the pills do not wrap and may be
                        // wider than the card.
                        if (state.gradeOptions.isNotEmpty()) {
                            Spacer(Modifier.height(12.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                state.gradeOptions.forEach { s ->
                                    KyFilterPill(
                                        label = s,
                                        selected = state.grade == s,
                                        onClick = { vm.onGradeChange(s) },
                                    )
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // 播放器开关、音量与歌单管理入口
                    MusicPlayerSection(onManageMusic = onManageMusic)

                    Spacer(Modifier.height(16.dp))

                    // 审核说明
                    Text(
                        text = "昵称与头像修改后需要经过审核，通过后才会对外展示；其余资料保存后立即生效。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }
        }

        // 悬浮在内容之上的玻璃 TopBar
        KyTopBar(
            title = "编辑资料",
            onBack = onBack,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
            actions = {
                KyGlassButton(
                    text = "保存",
                onClick = {
                    vm.save { msg ->
                        // 保存成功: 提示消息后回调 onSaved。
                        scope.launch { snackbar.showSnackbar(msg) }
                        // showSnackbar is launched, not awaited, so onSaved runs straight after
                        // the launch. The button that triggers this stays disabled until
                        // hasChanges is true and neither isBusy nor isLoading is set.
                        onSaved()
                    }
                },
                enabled = state.hasChanges && !state.isBusy && !state.isLoading,
            )
            },
        )
    }
}

/** 统一的分组卡：KyCard 壳 + 左侧 4dp 渐变竖条 + 分组标题，保证各分组层级一致。 */
@Composable
private fun SectionCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 4×15dp bar is clipped to CircleShape, which rounds its short ends into a pill shape
    // before the gradient fills it. The title row and the card are stacked with 8dp between them.
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier =
                    Modifier
                        .size(width = 4.dp, height = 15.dp)
                        .clip(CircleShape)
                        .background(BrandGradients.primaryH),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        Spacer(Modifier.height(8.dp))
        KyCard {
            content()
        }
    }
}

/** 音乐播放器分组：启用开关、音量与歌单管理入口。 */
@Composable
private fun MusicPlayerSection(onManageMusic: () -> Unit) {
    // This reads the process-wide MusicPlayerController state rather than the view model. The
    // switch and the slider write back through its setters as method references, so their changes
    // take effect at once.
    val player by MusicPlayerController.state.collectAsStateWithLifecycle()
    SectionCard(title = "音乐播放器") {
        // 启用/禁用
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("启用音乐播放器", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "关闭后隐藏左下角唱片窗并停止播放",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(8.dp))
            KySwitch(
                checked = player.playerEnabled,
                onCheckedChange = MusicPlayerController::setPlayerEnabled,
            )
        }
        // The label truncates toward zero: a volume of 0.555 shows "音量 55%", and 1.0 shows 100%.
        Spacer(Modifier.height(8.dp))
        // 音量 (0~100%)
        Text(
            "音量 ${(player.volume * 100).toInt()}%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The slider range matches the 0..1 volume scale. While the player is disabled, the slider
        // is disabled too but still shows the stored value.
        KySlider(
            value = player.volume,
            onValueChange = MusicPlayerController::setVolume,
            modifier = Modifier.fillMaxWidth(),
            enabled = player.playerEnabled,
            valueRange = 0f..1f,
        )
        // 歌单入口: 显示正在播放的曲目, 点击"管理"进入歌单设置。
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The subtitle falls back to the management hint when nothing is playing or the
            // current title is blank, and it is cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text("歌单与播放设置", style = MaterialTheme.typography.bodyMedium)
                Text(
                    player.current?.title?.takeIf { it.isNotBlank() }?.let { "正在播放：$it" }
                        ?: "管理歌单、播放模式与不播放的歌曲",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            KyGlassButton(text = "管理", onClick = onManageMusic)
        }
    }
}

/** 主页形象 cover 占位：点击选封面。展示已上传的封面；上传中显示 loading 遮罩。 */
@Composable
private fun CoverPicker(
    coverUrl: String?,
    isUploading: Boolean,
    onClick: () -> Unit,
) {
    // Clipping comes before the background and the click, so the fill, the ripple and the child
    // image all keep the card shape. The click is disabled while uploading, so a second pick
    // cannot start during an upload.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(KyShapes.card)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .cardGlowBorder(KyShapes.card)
                .clickable(enabled = !isUploading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // When resolveMediaUrl returns null, the placeholder text is shown instead of an image.
        val cover = resolveMediaUrl(coverUrl)
        if (cover != null) {
            AsyncImage(
                model = cover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text("点击上传主页封面", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Children of a Box are drawn in order, so the 40% scrim and the ring cover the image. The
        // "点击更换" badge appears only when a cover exists and no upload is running.
        if (isUploading) {
            Box(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                KyProgressRing(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
            }
        } else if (cover != null) {
            // 已有封面提示点击可换
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                shape = KyShapes.chip,
                color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.5f),
            ) {
                Text(
                    "点击更换",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                )
            }
        }
    }
}

/** 头像 picker：84dp 的圆 + 渐变描边。 */
@Composable
private fun AvatarPicker(
    avatarUrl: String?,
    isUploading: Boolean,
    onClick: () -> Unit,
) {
    // The outer 84dp circle is filled with the gradient. The 3dp padding and a second clip then
    // leave a 78dp inner circle (84 − 2×3) painted surfaceVariant, so the visible ring is the 3dp
    // gradient margin. The image is sized at 78dp to fill exactly that inner circle.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 圆形外环：3dp 渐变描边 + 内层 surfaceVariant 圆
        Box(
            modifier =
                Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(BrandGradients.primaryDiag)
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !isUploading, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            val url = resolveMediaUrl(avatarUrl)
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.size(78.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // 暂无头像占位
                Icon(
                    Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                )
            }
            // The overlay's fillMaxSize is measured inside the 3dp padding, so it covers only the
            // 78dp inner circle and the gradient ring stays visible during an upload.
            if (isUploading) {
                Box(
                    Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    KyProgressRing(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }
        // 文案
        Spacer(Modifier.size(16.dp))
        // The caption column is nudged up by 4dp, and its second line switches to an uploading
        // notice while isUploading is true.
        Column(Modifier.offset(y = (-4).dp)) {
            Text("头像", style = MaterialTheme.typography.titleSmall)
            Text(
                if (isUploading) "上传中…" else "点击头像更换，审核通过后生效",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
