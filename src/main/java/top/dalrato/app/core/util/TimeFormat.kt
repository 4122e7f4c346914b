/*
 * Turns server timestamp strings into display text; every formatter first runs its input through
 * parseServerTime, so null, blank or non-ISO-8601 input gives an empty string, not an exception.
 */
package top.dalrato.app.core.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * ZoneId.systemDefault() is read once, when these top-level values are initialized, and both
 * patterns print in that zone.
 */
private val displayFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

private val fullFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/**
 * Parses an ISO-8601 instant; returns null for blank or unparseable input.
 */
fun parseServerTime(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    return try {
        Instant.parse(raw)
    } catch (_: DateTimeParseException) {
        null
    }
}

fun formatShortTime(raw: String?): String {
    val instant = parseServerTime(raw) ?: return ""
    return displayFormatter.format(instant)
}

fun formatFullTime(raw: String?): String {
    val instant = parseServerTime(raw) ?: return ""
    return fullFormatter.format(instant)
}

/**
 * 格式化为相对时间，如 "3 分钟前"、"2 小时前"、"1 天前"
 * 超过 7 天时返回短日期（MM-dd HH:mm）。
 */
fun formatRelativeTime(raw: String?): String {
    val instant = parseServerTime(raw) ?: return ""
    val now = System.currentTimeMillis()
    // diff is in milliseconds; a timestamp in the future gives a negative diff and lands in the
    // first branch.
    val diff = now - instant.toEpochMilli()
    return when {
        diff < 60_000L -> "刚刚"
        diff < 3_600_000L -> "${diff / 60_000L} 分钟前"
        // Division floors: 7,500,000 ms is under a day, so it shows 2 hours.
        diff < 86_400_000L -> "${diff / 3_600_000L} 小时前"
        diff < 604_800_000L -> "${diff / 86_400_000L} 天前"
        else -> formatShortTime(raw)
    }
}
