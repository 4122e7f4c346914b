/*
 * Renders a one-to-one private conversation from a ChatViewModel keyed by both user ids. Its UI
 * state picks between the loading, error, empty and message-list branches, and also drives the
 * bottom composer and the top bar laid over the list. Lifecycle events start and stop the view
 * model, and leaving composition stops it as well. Local state (the draft, the sticker picker flag
 * and the message awaiting recall confirmation) turns taps into send, recall, loadMore, retry and
 * consumeMessage calls. The list is reversed and laid out bottom-up so index 0 is the newest
 * message, which the auto-scroll targets, and MessageBubble draws each message from whether it is
 * the user's own and whether it was recalled.
 */
package top.dalrato.app.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.core.util.formatShortTime
import top.dalrato.app.data.model.PrivateMessage
import top.dalrato.app.data.model.Sticker
import top.dalrato.app.data.repository.MessageRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.CircleIconButton
import top.dalrato.app.ui.components.KyAlertDialog
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KySnackbarHost
import top.dalrato.app.ui.components.KyTextButton
import top.dalrato.app.ui.components.KyTextField
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.StickerPicker
import top.dalrato.app.ui.components.StickerText
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.avatarBrush
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.brandSecondary
import top.dalrato.app.ui.theme.glass
import top.dalrato.app.ui.theme.gradientBorder
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * Limit on the draft's String.length, so it counts UTF-16 units, not visible characters. Typed
 * edits and sticker insertions that would pass it are dropped whole, never cut down. Example: a
 * 495-unit draft plus "[s:12]" (6 units) would reach 501, so that sticker is not added.
 */
private const val DRAFT_MAX_LENGTH = 500

/**
 * 私信会话（1:1 聊天）。
 *
 * - 每条气泡带 [formatShortTime] 时间标签；新消息到达时平滑滚动到最新一条。
 * - 草稿上限 [DRAFT_MAX_LENGTH] 字，可插入 `[s:N]` 表情并实时预览。
 * - 自己的气泡右对齐渐变底 + 白字，点击可撤回（需确认）；对方气泡左对齐 + 渐变描边。
 * - `DisposableEffect` 跟随 `Lifecycle.ON_START/ON_STOP` 启停 ViewModel。
 * - `canReply = false` 时隐藏底部输入栏，仅显示提示。
 * - 有更多历史时，列表顶部显示「加载更早的消息」。
 *
 * [currentUserId] 用于判断消息是否为自己发送。
 */
@Composable
fun ChatScreen(
    conversationId: Int,
    otherUserId: Int,
    otherNickname: String?,
    currentUserId: Int?,
    repository: MessageRepository,
    onBack: () -> Unit,
    onUserClick: (Int) -> Unit,
) {
    // The key joins both ids so that opening another conversation under the same
    // ViewModelStoreOwner creates a new ViewModel instead of reusing the previous chat's state.
    // The factory is only consulted when no ViewModel exists yet for that key.
    val viewModel: ChatViewModel = viewModel(
        key = "chat-$conversationId-$otherUserId",
        factory = ChatViewModel.factory(conversationId, otherUserId, otherNickname, repository),
    )
    // Collection pauses while the lifecycle is below STARTED, which matches the start/stop calls
    // wired up below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner first disposes the old observer, calling stop(), and
    // then registers again. addObserver replays events up to the current state, so on an
    // already-started screen ON_START arrives at once and start() runs without waiting.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.start()
                Lifecycle.Event.ON_STOP -> viewModel.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer alone would leave the view model running if the composable leaves
        // composition while the lifecycle is still started. stop() is therefore called here too,
        // which means it can follow an ON_STOP that already stopped it.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.stop()
        }
    }
    val listState = rememberLazyListState()

    // Message picked for recall. While it is non-null the confirmation dialog is shown, and
    // dismissing or confirming resets it to null.
    var recallTarget by remember { mutableStateOf<PrivateMessage?>(null) }
    // Held with plain remember, so the draft is lost whenever this composition is recreated, for
    // example on a configuration change.
    var draft by remember { mutableStateOf("") }
    // 表情选择器的显隐：点输入栏的「表情」打开，选中或关闭时收起。
    var showStickerPicker by remember { mutableStateOf(false) }
    // 表情 id → 表情，用于把 `[s:N]` 渲染为表情。
    val stickers = uiState.stickers
    // Rebuilt only when a different stickers list instance arrives. With associateBy, a duplicate
    // id keeps the last sticker in the list.
    val stickerMap = remember(stickers) { stickers.associateBy { it.id } }

    // The effect is keyed on the message text. A different message cancels the running effect, and
    // consumeMessage is never reached for the cancelled one. Otherwise consumeMessage runs only
    // after showSnackbar returns, meaning the snackbar was dismissed or timed out, so the state
    // keeps the message until then.
    uiState.transientMessage?.let { message ->
        LaunchedEffect(message) {
            snackbarHostState.showSnackbar(message)
            viewModel.consumeMessage()
        }
    }

    // 新消息到达时平滑滚动到最新一条（reverseLayout 下为索引 0）。
    val newestId = uiState.messages.lastOrNull()?.id ?: 0
    LaunchedEffect(newestId) {
        if (newestId != 0) listState.animateScrollToItem(0)
    }

    // The token's length depends on how many digits the sticker id has: id 7 gives "[s:7]" (5
    // units). The picker closes even when the length limit rejects the token, so a rejected pick
    // just leaves the draft unchanged.
    if (showStickerPicker) {
        StickerPicker(
            stickers = uiState.stickers,
            onPick = { sticker ->
                val token = "[s:${sticker.id}]"
                if ((draft + token).length <= DRAFT_MAX_LENGTH) draft = draft + token
                showStickerPicker = false
            },
            onDismiss = { showStickerPicker = false },
        )
    }

    // Confirming clears recallTarget before calling recall, so the dialog closes at once. The
    // captured target is still passed on even though the state no longer holds it.
    recallTarget?.let { target ->
        KyAlertDialog(
            onDismissRequest = { recallTarget = null },
            title = "撤回消息",
            onConfirm = {
                recallTarget = null
                viewModel.recall(target)
            },
            text = "撤回后对方将看到「消息已撤回」，且无法恢复。",
            confirmText = "撤回",
            isDestructive = true,
        )
    }

    // 顶栏（KyTopBar）覆盖在消息列表之上，并以 hazeState 对列表做模糊取样。
    val hazeState = remember { HazeState() }
    // Used below as the list's top contentPadding, so the oldest messages can scroll out from
    // under the overlaid top bar instead of sitting permanently behind it.
    val topBarSpc = topBarSpace() // KyTopBar 覆盖区域的高度，用作消息列表的留白。
    Box(Modifier.fillMaxSize()) {
        // Because contentWindowInsets is zero, the padding passed to the content only reserves
        // room for the bottom bar, and the top-bar gap comes from topBarSpc instead.
        Scaffold(
            modifier = Modifier.fillMaxSize().aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.95f, 0.5f, 0f),
            // 顶栏由 Box 末尾的 KyTopBar 覆盖（hazeState 源为下方消息 LazyColumn 的 hazeSource）。
            snackbarHost = { KySnackbarHost(snackbarHostState) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            containerColor = Color.Transparent,
            // imePadding：contentWindowInsets 已关闭，需自行让 bottomBar 随键盘上移，否则被键盘遮住。
            bottomBar = {
                if (uiState.canReply) {
                    // 底部输入栏：玻璃背景 + imePadding。
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .imePadding()
                            .glass(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp), highlight = true)
                            .padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
                    ) {
                        // 草稿含 `[s:N]` 且表情已加载时，显示草稿的实时预览。
                        if (draft.contains("[s:") && uiState.stickers.isNotEmpty()) {
                            // The condition is only a substring check for "[s:". A draft holding
                            // an incomplete or unknown token still shows the preview, and
                            // StickerText decides how each token renders.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    text = "预览",
                                    modifier = Modifier.padding(top = 2.dp, end = 10.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                StickerText(
                                    text = draft,
                                    stickers = stickerMap,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // An edit that would push the draft past the limit is ignored as a
                            // whole, so pasting over-long text changes nothing. The field is
                            // disabled while a send is in flight.
                            KyTextField(
                                value = draft,
                                onValueChange = { next -> if (next.length <= DRAFT_MAX_LENGTH) draft = next },
                                enabled = !uiState.isSending,
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("发消息…") },
                                maxLines = 3,
                                shape = KyShapes.chip,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                                ),
                            )
                            // These fixed spacers, together with the fixed 46dp send button, leave
                            // the text field whatever width remains, since only the field has
                            // weight(1f).
                            Spacer(Modifier.size(8.dp))
                            CircleIconButton(
                                Icons.Filled.EmojiEmotions,
                                contentDescription = "表情",
                                onClick = { showStickerPicker = true },
                            )
                            Spacer(Modifier.size(6.dp))
                            // Tapping is enabled only for a non-blank draft when no send is in
                            // progress. Whitespace-only drafts therefore cannot be sent, but the
                            // text sent keeps its surrounding spaces because it is not trimmed.
                            Box(
                                modifier = Modifier
                                    .size(46.dp)
                                    .clip(CircleShape)
                                    .background(BrandGradients.primaryDiag)
                                    .clickable(enabled = draft.isNotBlank() && !uiState.isSending) {
                                        // The draft is captured and cleared before send() is
                                        // called, so the field empties at once. Nothing on this
                                        // screen puts the text back afterwards.
                                        val text = draft
                                        draft = ""
                                        viewModel.send(text)
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // While sending, the spinner replaces the icon, and because the
                                // button is disabled during that time, a second tap cannot send
                                // again.
                                if (uiState.isSending) {
                                    KyProgressRing(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                                } else {
                                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送", modifier = Modifier.size(20.dp), tint = Color.White)
                                }
                            }
                        }
                    }
                } else {
                    // 不可回复的会话：显示提示而非输入栏。
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .glass(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp), highlight = false)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "系统通知不可回复",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            },
        ) { padding ->
            when {
                // The branches are checked in order. Loading and error screens replace the content
                // only while there are no messages. Once messages exist, the list stays visible
                // regardless of isLoading or errorMessage.
                uiState.isLoading && uiState.messages.isEmpty() ->
                    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                        KyProgressRing()
                    }
                uiState.errorMessage != null && uiState.messages.isEmpty() ->
                    Box(Modifier.padding(padding)) {
                        // uiState is a delegated property, so the null check above cannot
                        // smart-cast errorMessage, hence orEmpty.
                        ErrorRetry(message = uiState.errorMessage.orEmpty(), onRetry = viewModel::retry)
                    }
                uiState.messages.isEmpty() ->
                    Box(Modifier.padding(padding)) { EmptyState(text = "还没有消息，发一条打个招呼吧") }
                else -> {
                    // messages 按时间升序，倒序后配合 reverseLayout 让最新一条位于底部。
                    val reversed = uiState.messages.asReversed()
                    // hazeSource：消息列表作为顶栏 KyTopBar 模糊取样的来源。
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().hazeSource(hazeState).padding(padding),
                        state = listState,
                        // 顶部留出 topBarSpc 的高度（contentPadding 按屏幕方向计，reverseLayout 不翻转它）。
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = topBarSpc, bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        reverseLayout = true,
                    ) {
                        // 以消息 id 作稳定 key。
                        items(reversed, key = { it.id }) { message ->
                            val isMine = currentUserId != null && message.senderId == currentUserId
                            // isMine is false whenever currentUserId is null, so until the current
                            // user is known every bubble is left-aligned and none can be tapped
                            // for recall.
                            MessageBubble(
                                message = message,
                                isMine = isMine,
                                stickers = stickerMap,
                                onRecallClick = { recallTarget = message },
                            )
                        }
                        // With reverseLayout, an item emitted after the messages appears at the
                        // top of the screen, above the oldest loaded message.
                        if (uiState.hasMore) {
                            item {
                                // Disabled while a load is in progress, so repeated taps cannot
                                // request the same older page twice from this button.
                                KyTextButton(
                                    onClick = viewModel::loadMore,
                                    enabled = !uiState.isLoadingMore,
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text(if (uiState.isLoadingMore) "加载中…" else "加载更早的消息")
                                }
                            }
                        }
                    }
                }
            }
        }

        // 覆盖在内容上的顶栏：hazeState 以下方消息列表为模糊取样源。
        KyTopBar(
            title = uiState.otherNickname?.takeUnless { it.isBlank() } ?: "私信",
            onBack = onBack,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
            // 对方头像：点击进入对方主页；无头像时显示昵称首字。
            actions = {
                if (uiState.otherUserId > 0) {
                    // The fallback name only supplies the initial letter shown when no avatar URL
                    // resolves. The title uses its own fallback.
                    val otherName = uiState.otherNickname?.takeUnless { it.isBlank() } ?: "用户"
                    // The outer 38dp box is the tap target, a little larger than the 36dp avatar
                    // ring inside it.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .clickable { onUserClick(uiState.otherUserId) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A white 36dp circle padded by 2dp leaves a 32dp inner circle painted
                        // with a per-user gradient. This makes a white ring around either the
                        // photo or the initial.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(Color.White)
                                .padding(2.dp)
                                .clip(CircleShape)
                                .background(avatarBrush(uiState.otherUserId)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A null result from resolveMediaUrl selects the initial-letter
                            // fallback. A non-null URL is handed to Coil even if loading it later
                            // fails.
                            val url = resolveMediaUrl(uiState.otherAvatar)
                            if (url != null) {
                                AsyncImage(
                                    model = url,
                                    contentDescription = "查看主页",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .size(32.dp)
                                        .clip(CircleShape),
                                )
                            } else {
                                // take(1) returns an empty string for an empty name, but otherName
                                // cannot be blank here because of the fallback above.
                                Text(
                                    text = otherName.take(1),
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/** 单条气泡。自己的右对齐渐变底 + 白字，点击可撤回；对方左对齐 + 渐变描边；已撤回显示弱色占位文案。 */
@Composable
private fun MessageBubble(
    message: PrivateMessage,
    isMine: Boolean,
    stickers: Map<Int, Sticker>,
    onRecallClick: () -> Unit,
) {
    // The row fills the width so that the arrangement can push the bubble column to the right edge
    // for the user's own messages and to the left edge otherwise.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Caps bubble and timestamp at 280dp, so long text wraps inside the bubble instead of
        // spanning the whole row.
        Column(
            modifier = Modifier.widthIn(max = 280.dp),
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
        ) {
            // The 4dp corner is the bottom corner on the sender's side (bottom-right for own
            // messages, bottom-left for others), so each bubble points toward its side.
            val bubbleShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = if (isMine) 16.dp else 4.dp, bottomEnd = if (isMine) 4.dp else 16.dp)
            // Own bubbles get a gradient fill, including recalled ones. Other bubbles get a
            // surface fill with a faint gradient border drawn on the same shape as the clip.
            val bubbleBg = if (isMine) {
                Modifier.background(BrandGradients.primaryDiag)
            } else {
                Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .gradientBorder(width = 1.dp, brush = Brush.verticalGradient(listOf(brandPrimary.copy(alpha = 0.26f), brandSecondary.copy(alpha = 0.06f))), shape = bubbleShape)
            }
            // Clip is applied before the background and the click, so both the fill and the ripple
            // follow the rounded bubble shape.
            Box(
                modifier = Modifier
                    .clip(bubbleShape)
                    .then(bubbleBg)
                    .clickable(enabled = isMine && !message.isDeleted, onClick = onRecallClick)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // 先渲染图片（如有），文本仅在有内容或已撤回时追加。
                Column {
                    // 消息图片：180dp 方图，地址经 [resolveMediaUrl] 解析。
                    val imageUrl = resolveMediaUrl(message.imageUrl)
                    // A recalled message hides its image even if imageUrl is still set, leaving
                    // only the placeholder text.
                    if (imageUrl != null && !message.isDeleted) {
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(180.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                        )
                        // The gap is added only when text will follow the image, so image-only
                        // messages have no trailing space.
                        if (message.content.isNotBlank()) Spacer(Modifier.height(6.dp))
                    }
                    // 文本分支：有内容或已撤回时才渲染（未撤回的纯图消息不追加文字）。
                    if (message.content.isNotBlank() || message.isDeleted) {
                        // 空内容显示「消息已撤回」占位；StickerText 把 `[s:N]` 渲染为对应表情。
                        // color 按气泡态选：自己=White、撤回=onSurfaceVariant、对方=onSurface。
                        val bubbleText = if (message.content.isBlank()) "消息已撤回" else message.content
                        // Branch order matters. The first branch excludes recalled messages, so an
                        // own recalled bubble gets onSurfaceVariant text on its gradient fill
                        // rather than white.
                        val textColor = when {
                            isMine && !message.isDeleted -> Color.White
                            message.isDeleted -> MaterialTheme.colorScheme.onSurfaceVariant
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        StickerText(text = bubbleText, stickers = stickers, style = MaterialTheme.typography.bodyMedium, color = textColor)
                    }
                }
            }
            // 单条消息时间标签。
            Text(
                text = formatShortTime(message.createdAt),
                modifier = Modifier.padding(top = 2.dp, start = 4.dp, end = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
