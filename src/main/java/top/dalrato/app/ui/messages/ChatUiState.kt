package top.dalrato.app.ui.messages

import top.dalrato.app.data.model.PrivateMessage
import top.dalrato.app.data.model.Sticker

/**
 * 私信对话页的 UI 状态。
 */
data class ChatUiState(
  val conversationId: Int = 0,
  val otherUserId: Int = 0,
  val otherNickname: String? = null,
  val otherAvatar: String? = null,
  val conversationType: String = "direct",
  val messages: List<PrivateMessage> = emptyList(),
  val isLoading: Boolean = true,
  val isLoadingMore: Boolean = false,
  val hasMore: Boolean = false,
  val isSending: Boolean = false,
  val errorMessage: String? = null,
  val transientMessage: String? = null,
  val stickers: List<Sticker> = emptyList(),
) {
  /** 是否可以发消息（系统会话不可发） */
  val canReply: Boolean get() = conversationType != "system"
}
