/*
 * Collects first-time music preferences in a dialog the user cannot dismiss. Volume, loop mode and
 * the set of switched-off track ids are kept in local state seeded from initialSettings. These
 * values reach onConfirm only when the confirm button is pressed, and nothing is passed out while
 * the user edits. Loop mode is held as one of three strings, order, single or random, picked with
 * three pills.
 */
package top.dalrato.app.ui.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.dalrato.app.data.model.MusicSettings
import top.dalrato.app.data.model.MusicTrack
import top.dalrato.app.ui.components.KyAlertDialog
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KySlider
import top.dalrato.app.ui.components.KySwitch

/**
 * 首次使用的音乐设置：音量、循环方式、不想听的歌。必须确认才会关闭；[loading] 时确认按钮不可点。
 */
@Composable
fun MusicSetupDialog(
    tracks: List<MusicTrack>,
    initialSettings: MusicSettings,
    loading: Boolean,
    onConfirm: (volume: Float, loopMode: String, disabledIds: List<Int>) -> Unit,
) {
    // The state is seeded once by remember. If initialSettings changes while the dialog is shown,
    // these values keep the user's edits and ignore the new settings.
    var volume by remember { mutableFloatStateOf(initialSettings.volume) }
    var loopMode by remember { mutableStateOf(initialSettings.loopMode) }
    // Held as a Set, so switching the same track off twice cannot add its id twice. On confirm it
    // becomes a list in the order the ids were added.
    var disabledIds by remember { mutableStateOf(initialSettings.disabledMusicIds.toSet()) }
    // The empty dismiss handler and the null dismiss text leave confirm as the only way to close
    // the dialog. While loading, the button is disabled and its label shows the saving text.
    KyAlertDialog(
        onDismissRequest = {},
        title = "设置背景音乐",
        confirmText = if (loading) "保存中…" else "开始收听",
        dismissText = null,
        confirmEnabled = !loading,
        onConfirm = { onConfirm(volume, loopMode, disabledIds.toList()) },
        content = {
            Column {
                Text("音量", style = MaterialTheme.typography.labelLarge)
                // Volume is edited on a 0 to 1 scale.
                KySlider(value = volume, onValueChange = { volume = it }, valueRange = 0f..1f)
                Text("播放方式", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // If the initial loop mode is none of these three strings, no pill is selected
                    // until the user picks one.
                    KyFilterPill(label = "顺序", selected = loopMode == "order", onClick = { loopMode = "order" })
                    KyFilterPill(label = "单曲", selected = loopMode == "single", onClick = { loopMode = "single" })
                    KyFilterPill(label = "随机", selected = loopMode == "random", onClick = { loopMode = "random" })
                }
                // The track section is left out entirely when there are no tracks.
                if (tracks.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text("播放的歌曲", style = MaterialTheme.typography.labelLarge)
                    // The height is capped at 220 dp, so a long list scrolls inside the dialog.
                    // Keying items by id keeps each switch tied to its own track if the list
                    // changes.
                    LazyColumn(Modifier.heightIn(max = 220.dp)) {
                        items(tracks, key = { it.id }) { track ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Example: a blank title with a null or blank artist shows only
                                // the placeholder. A title with an artist shows both, joined by a
                                // middle dot.
                                Text(
                                    listOfNotNull(track.title.ifBlank { "未命名" }, track.artist?.takeIf { it.isNotBlank() }).joinToString(" · "),
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                // A switch is on when its id is not in disabledIds. Turning it off
                                // adds the id, and turning it on removes it.
                                KySwitch(
                                    checked = track.id !in disabledIds,
                                    onCheckedChange = { on -> disabledIds = if (on) disabledIds - track.id else disabledIds + track.id },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
