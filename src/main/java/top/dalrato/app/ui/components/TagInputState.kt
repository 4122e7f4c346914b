/*
 * Keeps an editable tag list as Compose state, so the UI recomposes whenever add or remove
 * replaces the list. The constructor only truncates the initial tags to MAX_TAGS; it does not
 * clean them or remove duplicates.
 */
package top.dalrato.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 清理规则：trim + 内部删除空白、逗号、井号。
 * 累加：忽略大小写去重、上限 [MAX_TAGS] 个、单个上限 [MAX_TAG_LEN] 字，超了返回提示而不静默丢弃。
 */
class TagInputState(initialTags: List<String> = emptyList()) {

    var tags: List<String> by mutableStateOf(initialTags.take(MAX_TAGS))
        private set

    /** 累加一个标签；空字符串被静默丢弃，已达上限 / 超长 / 重复返回提示文案（null = 无提示）。 */
    fun add(raw: String): String? {
        val tag = raw.trim()
            .replace(Regex("""[\s,，#]+"""), "")
        if (tag.isEmpty()) return null
        // Checks run in this order: an overlong tag reports its length even when the list is
        // already full.
        if (tag.length > MAX_TAG_LEN) return "标签「$tag」超过 $MAX_TAG_LEN 个字"
        if (tags.size >= MAX_TAGS) return "最多 $MAX_TAGS 个标签"
        if (tags.any { it.equals(tag, ignoreCase = true) }) return "标签「$tag」已添加"
        tags = tags + tag
        return null
    }

    fun remove(tag: String) {
        // Removes only the first case-sensitive exact match; nothing happens if the tag is absent.
        tags = tags - tag
    }

    /** 多个标签以空格拼接；没有标签时返回 null。 */
    fun toRequestValue(): String? = tags.takeIf { it.isNotEmpty() }?.joinToString(" ")

    companion object {
        const val MAX_TAGS = 3
        const val MAX_TAG_LEN = 15
    }
}
