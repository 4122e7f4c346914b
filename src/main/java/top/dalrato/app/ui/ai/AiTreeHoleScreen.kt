/*
 * Runs a chat screen backed by AiApi. It loads the history once on entry, sends typed messages,
 * polls the server again every 12 seconds while idle, and clears the history after the user
 * confirms. AiTreeHoleScreen keeps all its state in remembered Compose state. loadHistory, send
 * and the clear dialog each write messages, manualMode and error, and the LazyColumn reads them
 * back to draw bubbles. AiBubble chooses each bubble's side, colours and warning border from role,
 * manual and flagged. ThinkingBubble is appended as the last list item while a send is in flight.
 */
package top.dalrato.app.ui.ai

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.data.api.AiApi
import top.dalrato.app.data.model.AiChatMessage
import top.dalrato.app.data.model.AiChatSendRequest
import top.dalrato.app.ui.components.CircleIconButton
import top.dalrato.app.ui.components.KyAlertDialog
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTextField
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.kyClickable
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.brandSecondary
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.gradientBorder
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.softShadow
import top.dalrato.app.ui.theme.KyShapes

/**
 * Shown as a placeholder assistant bubble only while the message list is empty; it is never stored
 * in messages or sent to the server.
 */
private const val GREETING = "你好呀，我是 AI 树洞 🌙 开心的事、烦心事、说不出口的心事，都可以在这里说说。我会认真听，也会替你保密（对话只有你自己能看到）。如果正处在很难受的时刻，请记得告诉信任的老师或家人，也可以拨打 12355 青少年服务热线，有真人在等你来电。"

/**
 * AI 树洞聊天界面。
 * 用户气泡在右(品牌渐变)、AI 在左(浅灰底);人工客服回复用独立的绿色配色区分;
 * 命中关键词(flagged)的消息加红色渐变描边预警。
 */
@Composable
fun AiTreeHoleScreen(aiApi: AiApi, onBack: () -> Unit) {
    // Tied to the composition, so the sends and clears launched on it are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Always replaced with a new list and never mutated in place, because loadHistory compares
    // list references with !== to detect changes made while it was waiting.
    var messages by remember { mutableStateOf<List<AiChatMessage>>(emptyList()) }
    var manualMode by remember { mutableStateOf(false) }
    // Starts true so the ring shows before the first load, and the poll loop stays idle until that
    // load finishes.
    var loading by remember { mutableStateOf(true) }
    // Blocks a second send and pauses polling while a request is in flight.
    var sending by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    // Also carries a non-error notice in manual mode, so it works as a general status line under
    // the input.
    var error by remember { mutableStateOf<String?>(null) }
    var showClearDialog by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val hazeState = remember { HazeState() }
    val dark = isDarkScheme()

    // Only the initial call passes true and gets the ring. Silent polls pass false, so they never
    // toggle loading. Failures from either kind of call land in error and leave the current
    // messages untouched.
    suspend fun loadHistory(showLoading: Boolean) {
        try {
            if (showLoading) loading = true
            // Example: a poll starts while the list is A, then send appends and the list becomes
            // B. When the history arrives, messages !== A, so the stale reply is discarded instead
            // of overwriting the new message.
            val before = messages
            val history = apiCall(appJson) { aiApi.chatHistory() }
            // A silent poll's reply is dropped if a send or a clear changed the list meanwhile.
            if (!showLoading && messages !== before) return
            messages = history.messages
            manualMode = history.manualMode
            error = null
        } catch (e: Exception) {
            error = e.message ?: "加载失败，请下拉重试"
        } finally {
            if (showLoading) loading = false
        }
    }

    // Used by both the send button and the keyboard's send action, so the empty and in-flight
    // checks live here rather than only in the button.
    fun send() {
        val text = input.trim()
        if (text.isEmpty() || sending) return
        scope.launch {
            sending = true
            try {
                val resp = apiCall(appJson) { aiApi.chatSend(AiChatSendRequest(text)) }
                // The input is cleared only after a successful reply, so text from a failed send
                // stays in the field for a retry.
                input = ""
                // 服务端或本地任一标记 flagged,用户消息都带预警描边
                resp.userMessage?.let { messages = messages + it.copy(flagged = resp.flagged || it.flagged) }
                // The user message is appended before the assistant message so that list order
                // matches conversation order. Either one is skipped when the response leaves it
                // null.
                resp.assistantMessage?.let { messages = messages + it }
                // manualMode is only ever switched on here. It returns to false only through a
                // successful clear or a history load that reports false.
                if (resp.manualMode) {
                    manualMode = true
                    error = "已送达，人工客服会尽快回复你"
                } else {
                    error = null
                }
            } catch (e: Exception) {
                error = e.message ?: "发送失败，请重试"
            } finally {
                sending = false
            }
        }
    }

    // 进入时拉一次历史;之后每 12 秒在空闲时静默补拉,以收到人工客服的回复
    LaunchedEffect(Unit) { loadHistory(true) }
    // Keyed on Unit, so the loop lives as long as the screen. Because delay comes first, the first
    // poll fires 12 seconds after entry.
    LaunchedEffect(Unit) {
        while (true) {
            delay(12_000)
            // The poll is skipped while a send or the first load is running. It passes false so
            // the full-screen ring never flashes. A successful poll replaces the whole list with
            // server history (unless a send or a clear changed it meanwhile), so a flagged mark
            // that was merged in locally by send survives only if the server also returns it.
            if (!sending && !loading) runCatching { loadHistory(false) }
        }
    }
    // 消息数或 loading 变化时滚到底部
    LaunchedEffect(messages.size, loading) {
        // Keyed on size rather than content, so a poll that swaps in a list of the same length
        // does not scroll. The target index is one past the message count, which leaves room for a
        // leading banner or greeting item.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size + 1)
    }

    // 气泡最大宽度 = 屏宽的 76%,统一在此算一次,下传给气泡
    val screenW = LocalConfiguration.current.screenWidthDp
    // Example: on a 360dp-wide screen, 360 × 0.76 gives a maximum bubble width of 273.6dp.
    val bubbleMaxW = (screenW * 0.76f).dp

    // 正文浮在 aurora 背景之上,标题栏叠在最上层
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Insets are zeroed and the container is transparent so the aurora glow drawn on the
        // Scaffold shows through. The bottom bar's own imePadding keeps the input above the
        // keyboard.
        Scaffold(
            // 背景柔光,深色模式下稍强
            modifier = Modifier
                .fillMaxSize()
                .aurora(
                    color = brandSecondary,
                    alpha = if (dark) 0.16f else 0.09f,
                    radiusFraction = 0.9f,
                    centerX = 0.8f,
                    centerY = 0f,
                ),
            bottomBar = {
                // 底栏:输入框 + 发送按钮 + 提示
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .imePadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            KyTextField(
                                value = input,
                                onValueChange = { if (it.length <= 1000) input = it },
                                placeholder = { Text(if (manualMode) "人工客服服务中…" else "说说你的心事…") },
                                textStyle = MaterialTheme.typography.bodyMedium,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                                keyboardActions = KeyboardActions(onSend = { send() }),
                                singleLine = false,
                                maxLines = 4,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // 发送按钮:渐变品牌色,发送中转菊花
                        val canSend = input.isNotBlank() && !sending
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .then(
                                    if (canSend) Modifier.background(BrandGradients.primaryH)
                                    else Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh),
                                )
                                .kyClickable(0.88f, enabled = canSend) { send() },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (sending) {
                                // The ring replaces the icon for the whole request. The icon's
                                // tint then depends only on whether the text is blank.
                                KyProgressRing(color = Color.White, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    Icons.AutoMirrored.Filled.Send,
                                    "发送",
                                    Modifier.size(20.dp),
                                    tint = if (input.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else Color.White,
                                )
                            }
                        }
                    }
                    // 错误/人工模式提示,显示在输入框下方
                    error?.let {
                        // Drawn in the primary colour rather than an error colour, because the
                        // same line also shows the manual-mode delivery notice.
                        Spacer(Modifier.height(4.dp))
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            containerColor = Color.Transparent,
        ) { padding ->
            if (loading) {
                // While loading, the list is not composed at all. listState is remembered outside
                // it, so the scroll position survives the swap.
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    KyProgressRing(Modifier.size(28.dp))
                }
            } else {
                // The list is the haze source that the overlaid top bar blurs. Its top padding of
                // topBarSpace() keeps the first item from starting under that bar.
                LazyColumn(
                    // 毛玻璃标题栏取此层做源
                    modifier = Modifier.fillMaxSize().padding(padding).hazeSource(hazeState),
                    state = listState,
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = topBarSpace(), bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 人工客服接入时的顶部横幅
                    if (manualMode) {
                        // A string key, which cannot collide with the numeric message ids used as
                        // keys below.
                        item(key = "manualBanner") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(KyShapes.media)
                                    .background(MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.6f))
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            ) {
                                Text(
                                    text = "当前由人工客服为你服务，AI 已暂停自动回复",
                                    modifier = Modifier.fillMaxWidth(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                    // 无消息时显示问候
                    if (messages.isEmpty()) {
                        item(key = "greeting") {
                            // The id of -1 is only part of the placeholder message; this item's
                            // list key is the string "greeting".
                            AiBubble(
                                AiChatMessage(
                                    id = -1, role = "assistant",
                                    content = GREETING,
                                    manual = false,
                                ),
                                bubbleMaxW,
                            )
                        }
                    }
                    // Message ids must be unique within the list, because LazyColumn rejects
                    // duplicate keys.
                    items(messages, key = { it.id }) { m -> AiBubble(m, bubbleMaxW) }
                    // 思考中动画(纯点阵三连跳)
                    if (sending) item(key = "thinking") { ThinkingBubble(bubbleMaxW) }
                }
            }
        }

        // 毛玻璃标题栏叠在 Scaffold + 气泡之上
        KyTopBar(
            title = "AI 树洞",
            onBack = onBack,
            hazeState = hazeState,
            actions = {
                CircleIconButton(
                    icon = Icons.Filled.DeleteSweep,
                    contentDescription = "清空对话",
                    onClick = { showClearDialog = true },
                )
            },
        )
    }

    if (showClearDialog) {
        // The dialog closes at once. The list is emptied only after the server confirms, so a
        // failed clear keeps the history and shows the error. A successful clear also swaps the
        // list reference, which makes any in-flight poll discard its reply.
        KyAlertDialog(
            title = "清空对话",
            text = "将删除所有树洞聊天记录，确定清空吗？",
            confirmText = "清空",
            isDestructive = true,
            onConfirm = {
                showClearDialog = false
                scope.launch {
                    try {
                        apiCall(appJson) { aiApi.chatClear() }
                        messages = emptyList()
                        manualMode = false
                        error = null
                    } catch (e: Exception) {
                        error = e.message ?: "清空失败"
                    }
                }
            },
            onDismissRequest = { showClearDialog = false },
        )
    }
}

// 聊天气泡:用户靠右,AI/人工客服靠左并带头像
@Composable
private fun AiBubble(m: AiChatMessage, maxW: Dp) {
    // Any role other than "user", including unknown values, is drawn on the left as an AI or
    // manual reply.
    val isUser = m.role == "user"
    val dark = isDarkScheme()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only left-side bubbles get an avatar. A manual reply gets the green gradient and the
        // agent icon instead of the brand gradient and sparkle.
        if (!isUser) {
            // AI/人工头像:渐变底 + emoji;人工回复(m.manual)换成客服图标
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(
                        // 人工客服回复:独立绿色渐变,与 AI 的品牌渐变区分
                        if (m.manual) Brush.linearGradient(listOf(Color(0xFF10B981), Color(0xFF059669)))
                        else BrandGradients.primaryDiag,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (m.manual) {
                    Icon(Icons.Filled.SupportAgent, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                } else {
                    Text("✨", fontSize = 15.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
            // 人工回复标签
            if (!isUser && m.manual) {
                // The label sits above the bubble and uses the darker stop of the manual avatar's
                // gradient.
                Text("人工客服", style = MaterialTheme.typography.labelSmall, color = Color(0xFF059669),
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, bottom = 2.dp))
            }
            // 用户气泡为品牌渐变 + 阴影,AI 气泡为浅灰底
            val shape = KyShapes.media
            // In dark mode the shadow is black at 0.3 alpha; in light mode it is brandPrimary at
            // 0.1 alpha.
            val shadowColor = if (dark) Color.Black else brandPrimary
            val shadowAlpha = if (dark) 0.3f else 0.1f
            // The AI background is a two-stop gradient of one colour, so both branches yield a
            // Brush and share the same background call.
            val bg = if (isUser) Brush.linearGradient(listOf(brandPrimary, brandSecondary))
            else Brush.linearGradient(listOf(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.colorScheme.surfaceContainerHigh))
            // 命中关键词(flagged)时加红色渐变描边预警
            val flaggedBorder = if (m.flagged) Modifier.gradientBorder(
                1.5.dp,
                Brush.linearGradient(listOf(Color(0xFFF87171), Color(0xFFDC2626))),
                shape,
            ) else Modifier
            // Modifier order matters here. The shadow comes before clip so it is not cut off. The
            // flagged border comes after the background so it draws on top. Padding comes last so
            // it insets only the text.
            Box(
                modifier = Modifier
                    .widthIn(max = maxW)
                    .softShadow(shadowColor, 16.dp, shadowAlpha, 8.dp, 3.dp)
                    .clip(shape)
                    .background(bg)
                    .then(flaggedBorder)
                    .padding(horizontal = 13.dp, vertical = 10.dp),
            ) {
                Text(
                    text = m.content,
                    color = if (isUser) Color.White else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 22.sp,
                )
            }
        }
        // Mirrors the avatar spacer on the left, leaving an 8dp gap between user bubbles and the
        // right edge.
        if (isUser) Spacer(Modifier.width(8.dp))
    }
}

// 思考中气泡:三个主题色点轮流淡入淡出,提示 AI 正在回复
@Composable
private fun ThinkingBubble(maxW: Dp) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Copies the AI avatar from AiBubble, so the placeholder lines up with the reply that
        // replaces it.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(BrandGradients.primaryDiag),
            contentAlignment = Alignment.Center,
        ) { Text("✨", fontSize = 15.sp) }
        Spacer(Modifier.width(8.dp))
        Row(
            modifier = Modifier
                .clip(KyShapes.media)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each of the three dots gets its own Animatable, starting at 0.25 alpha, and its own
            // endless loop.
            repeat(3) { index ->
                val alpha = remember { Animatable(0.25f) }
                LaunchedEffect(Unit) {
                    // 按序号错开时间,无限循环
                    while (true) {
                        // Each 900ms cycle peaks at 1 at index×150ms, dips to 0.25 at
                        // 400+index×150ms, and ends at 1. Example: dot 2 peaks at 300ms and dips
                        // at 700ms, which staggers the dots by 150ms. After the first pass every
                        // cycle starts from 1.
                        alpha.animateTo(1f, keyframes { durationMillis = 900; 1f at index * 150; 0.25f at 400 + index * 150 })
                    }
                }
                // alpha is applied before clip and background, so the whole filled dot fades
                // rather than just its outline.
                Box(
                    Modifier.size(6.dp).alpha(alpha.value).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                )
            }
        }
    }
}
