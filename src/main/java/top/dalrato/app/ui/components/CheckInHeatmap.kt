/*
 * Draws a grid of the last few days, coloured by whether each day is in a set of check-in dates,
 * and builds that set from server data. Callers first turn server timestamps or (day, checked)
 * pairs into a Set<LocalDate> with the two converters. They then pass that set to CheckInHeatmap,
 * which looks up each day of the window in it. DAY_FORMATTER is shared by the cell labels.
 */
package top.dalrato.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import top.dalrato.app.core.util.parseServerTime

/**
 * 签到热力图：近 [dayCount] 天的签到状态（已签到/未签到）。
 */
@Composable
fun CheckInHeatmap(
    checkedDates: Set<LocalDate>,
    modifier: Modifier = Modifier,
    dayCount: Int = 30,
) {
    // 从最早一天到今天，每 10 天一行
    val today = LocalDate.now()
    // Days run from oldest to newest, ending at today. With dayCount 30 the list is today minus 29
    // days through today minus 0. A dayCount of 0 or less gives an empty range, so nothing is
    // drawn.
    val days = ((dayCount - 1) downTo 0).map { today.minusDays(it.toLong()) }
    // A window that does not divide by 10 leaves a shorter last row, e.g. 25 days gives rows of
    // 10, 10 and 5. Because cells share the row width by weight, those 5 cells come out wider than
    // the others.
    val rows = days.chunked(10)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A day counts as checked only if an equal LocalDate is in the set, so the set
                // must already be in the device's local dates.
                row.forEach { date ->
                    val checked = checkedDates.contains(date)
                    // weight(1f).aspectRatio(1f)：平分行宽，cell 始终是正方形
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                if (checked) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Formatting gives "MM-dd", and dropping the first three characters leaves
                        // only the day of the month, e.g. "03-07" becomes "07".
                        val label = date.format(DAY_FORMATTER).substring(3)
                        Text(
                            text = label,
                            color = if (checked) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // A spacer follows every row, including the last one.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/** 把服务端时间字符串转为本地时区的 LocalDate 集合，无法解析的跳过。 */
fun isoStringsToLocalDates(values: List<String>): Set<LocalDate> {
    // Instants are turned into dates in the device's time zone. A time close to midnight can
    // therefore fall on a different date than it has on the server.
    val zone = ZoneId.systemDefault()
    // Strings that parseServerTime cannot read are skipped. Several timestamps on the same local
    // day collapse into one entry.
    return values.mapNotNull { v -> parseServerTime(v)?.atZone(zone)?.toLocalDate() }.toSet()
}

/** 把 (day, checked) 列表转为 LocalDate 集合，仅取 checked=true 的。 */
fun checkInDaysToLocalDates(days: List<Pair<String, Boolean>>): Set<LocalDate> =
    days.asSequence()
        .filter { it.second }
        .mapNotNull { runCatching { LocalDate.parse(it.first) }.getOrNull() }
        .toSet()

/** 固定尺寸的单个签到格子。 */
@Composable
fun HeatmapCell(
    size: Dp,
    checked: Boolean,
) {
    // Uses the same colours and corner radius as the heatmap cells, but at a fixed size and with
    // no day label.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(4.dp))
            .background(
                if (checked) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant,
            ),
    )
}

/** 日期标签格式 MM-dd。 */
private val DAY_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd")
