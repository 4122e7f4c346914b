/*
 * Holds the conversation list screen's state; the defaults describe a first load in progress with
 * no conversations or stickers.
 */
package top.dalrato.app.ui.messages

import top.dalrato.app.data.model.Conversation
import top.dalrato.app.data.model.Sticker

/**
 * 私信列表页的 UI 状态。
 */
data class MessagesUiState(
  val items: List<Conversation> = emptyList(),
  val isLoading: Boolean = true,
  val isRefreshing: Boolean = false,
  val errorMessage: String? = null,
  val stickers: List<Sticker> = emptyList(),
) {
  /**
   * True only after loading ends with no error and no items, so the loading and error states are
   * not shown as an empty list.
   */
  val isEmpty: Boolean get() = !isLoading && items.isEmpty() && errorMessage == null
}
