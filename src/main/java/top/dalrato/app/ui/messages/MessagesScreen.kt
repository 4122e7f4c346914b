package top.dalrato.app.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.net.resolveMediaUrl
import top.dalrato.app.core.util.formatShortTime
import top.dalrato.app.data.model.Conversation
import top.dalrato.app.data.model.Sticker
import top.dalrato.app.data.repository.MessageRepository
import top.dalrato.app.ui.common.EmptyState
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyPullRefreshIndicator
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.StickerText
import top.dalrato.app.ui.components.bottomBarSpace
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.avatarBrush
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.cardGlowBorder
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 私信会话列表（底部「消息」tab）。
 *
 * - 每行：对方头像、昵称、最后一条消息（`[s:N]` 渲染为表情）、时间与未读数。
 * - 下拉刷新；`DisposableEffect` 跟随 `Lifecycle.ON_START/ON_STOP` 启停 ViewModel（SSE + 10 秒轮询）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(
    repository: MessageRepository,
    onConversationClick: (Conversation) -> Unit,
) {
    val viewModel: MessagesViewModel = viewModel(factory = MessagesViewModel.factory(repository))
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // 与 ChatScreen 相同：ON_START 订阅，ON_STOP 或离开组合时撤订。
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.start()
                Lifecycle.Event.ON_STOP -> viewModel.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.stop()
        }
    }
    val stickerMap = remember(uiState.stickers) { uiState.stickers.associateBy { it.id } }
    val hazeState = remember { HazeState() }
    val topSpacer = topBarSpace()
    val pullState = rememberPullToRefreshState()

    Box(
        Modifier
            .fillMaxSize()
            .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.12f, 0f),
    ) {
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
            state = pullState,
            indicator = {
                Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = topSpacer)) {
                    KyPullRefreshIndicator(state = pullState, isRefreshing = uiState.isRefreshing)
                }
            },
        ) {
            when {
                uiState.isLoading && uiState.items.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { KyProgressRing() }
                uiState.errorMessage != null && uiState.items.isEmpty() ->
                    ErrorRetry(message = uiState.errorMessage.orEmpty(), onRetry = viewModel::retry)
                uiState.isEmpty ->
                    Box(Modifier.fillMaxSize().padding(top = topSpacer)) { EmptyState(text = "还没有私信") }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                    contentPadding = PaddingValues(start = 12.dp, top = topSpacer, end = 12.dp, bottom = bottomBarSpace()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(uiState.items, key = { it.id }) { conversation ->
                        ConversationRow(conversation, stickerMap, onClick = { onConversationClick(conversation) })
                    }
                }
            }
        }
        KyTopBar("私信", modifier = Modifier.align(Alignment.TopCenter), hazeState = hazeState)
    }
}

/** 单个会话行：头像 + 昵称 / 最后一条消息 + 时间 / 未读数。 */
@Composable
private fun ConversationRow(
    conversation: Conversation,
    stickers: Map<Int, Sticker>,
    onClick: () -> Unit,
) {
    val user = conversation.otherUser
    val isSystem = conversation.type == "system"
    val name = user?.nickname?.takeUnless { it.isBlank() } ?: if (isSystem) "系统通知" else "用户"
    val last = conversation.lastMessage
    val preview = when {
        last == null -> ""
        last.isDeleted || last.content.isBlank() && last.imageUrl == null -> "消息已撤回"
        last.content.isBlank() -> "[图片]"
        else -> last.content
    }
    val shape = KyShapes.card
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .cardGlowBorder(shape = shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 头像：有地址显示图片，否则在按用户渐变底上显示昵称首字。
        Box(
            modifier = Modifier.size(46.dp).clip(CircleShape).background(avatarBrush(user?.id ?: conversation.id)),
            contentAlignment = Alignment.Center,
        ) {
            val url = resolveMediaUrl(user?.avatar)
            if (url != null) {
                AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(46.dp))
            } else {
                Text(name.take(1), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (conversation.unreadCount > 0) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = formatShortTime(last?.createdAt ?: conversation.lastMessageAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                StickerText(
                    text = preview,
                    stickers = stickers,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
                // 未读数：渐变小胶囊，超过 99 显示 99+。
                if (conversation.unreadCount > 0) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .widthIn(min = 20.dp)
                            .clip(CircleShape)
                            .background(BrandGradients.primaryDiag)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (conversation.unreadCount > 99) "99+" else conversation.unreadCount.toString(),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
