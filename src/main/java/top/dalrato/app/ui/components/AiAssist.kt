/*
 * Builds three composable pieces for writing a post: a reusable dialog shell that springs in on
 * entry, an AI writing dialog shown inside that shell, and a tag input with hot-tag suggestions.
 * The caller owns the AI dialog's data: keywords, tone, loading flag, error text and generated
 * versions all come in as parameters. Changes go back out through onKeywordsChange, onToneChange,
 * onGenerate, onUse and onDismiss. The dialog keeps only which candidate is selected.
 * TagInputField likewise leaves validation to onAdd, which returns an error message or null, and
 * keeps only the draft text and the last error locally.
 */
package top.dalrato.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.rememberKyHaptics

/** AI 帮写的一个语气：请求用 [key]，界面显示 [label]。 */
data class ToneOption(val key: String, val label: String)

/** AI 帮写的语气选项 */
val TONE_OPTIONS = listOf(
    ToneOption("sincere", "真诚走心"),
    ToneOption("humorous", "幽默轻松"),
    ToneOption("poetic", "文艺诗意"),
    ToneOption("brief", "简短干净"),
)

/** 可复用的弹窗容器: 基于 BasicAlertDialog, 入场时 spring 缩放 + 淡入 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BasicKyDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    /**
     * The Animatable starts at 0, so the surface is invisible on its first frame.
     * LaunchedEffect(Unit) runs the spring once when the dialog enters composition, not on every
     * recomposition. A damping ratio below 1 lets the value overshoot past 1 before it settles.
     */
    val appearance = remember { Animatable(0f) }
    LaunchedEffect(Unit) { appearance.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 520f)) }
    BasicAlertDialog(onDismissRequest = onDismissRequest) {
        // The surface takes the full dialog width, and every dialog body gets the same 20dp inner
        // padding around the caller's content.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Scale is floored at 0.01 while alpha uses the raw value. At the start the
                    // surface is therefore fully transparent but scaled to 0.01 rather than 0.
                    // During overshoot the scale briefly exceeds 1.
                    scaleX = appearance.value.coerceAtLeast(0.01f); scaleY = appearance.value.coerceAtLeast(0.01f); alpha = appearance.value
                },
            shape = KyShapes.sheet,
            color = MaterialTheme.colorScheme.surface,
        ) { Box(Modifier.padding(20.dp)) { content() } }
    }
}

@Composable
fun AiAssistWriteDialog(
    category: String?, versions: List<String>?, isLoading: Boolean,
    errorText: String?, keywords: String, onKeywordsChange: (String) -> Unit,
    tone: String, onToneChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onUse: (String) -> Unit, onDismiss: () -> Unit,
) {
    // This is an index into versions, and -1 means no candidate is chosen. It is the dialog's only
    // local state, and the only code that resets it is the generate button's click.
    var selected by remember { mutableStateOf(-1) }
    val haptics = rememberKyHaptics()
    BasicKyDialog(onDismissRequest = onDismiss) {
        Column {
            // In the header row, the weighted spacer pushes the close icon to the right edge.
            // Tapping that icon calls the same onDismiss as dismissing the dialog.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(26.dp)
                        .clip(KyShapes.chip)
                        .background(BrandGradients.primaryH),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.AutoAwesome, null, Modifier.size(16.dp), Color.White) }
                Spacer(Modifier.width(8.dp))
                GradientText("AI 帮写", MaterialTheme.typography.titleMedium, BrandGradients.primaryH)
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.Close, "关闭", Modifier
                        .size(20.dp)
                        .clip(KyShapes.chip)
                        .clickable(onClick = { onDismiss() }), MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(14.dp))
            // 关键词最多 200 字, 超出的输入直接忽略
            KyTextField(
                value = keywords, onValueChange = { if (it.length <= 200) onKeywordsChange(it) },
                label = { Text("想写什么？比如 海岛 周末 朋友") },
                singleLine = false, minLines = 3,
            )
            Spacer(Modifier.height(10.dp))
            Text("语气", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(6.dp))
            // Each of the four chips has weight 1f, so they split the row width equally. A chip
            // shows as selected when its key equals tone. A click only reports the key, and the
            // highlight moves once the caller passes the new tone back in.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                TONE_OPTIONS.forEach { option ->
                    KyChoiceChip(selected = tone == option.key, onClick = { haptics.tick(); onToneChange(option.key) }, modifier = Modifier.weight(1f)) { Text(option.label, fontSize = 11.sp, maxLines = 1) }
                }
            }
            Spacer(Modifier.height(14.dp))
            // All three inputs form one target state, so a change to any of them runs the
            // transition. The branches below are checked in order: loading, then error, then
            // result. Its weight measures it after the buttons and note, so it gets only the
            // height they leave.
            AnimatedContent(targetState = Triple(isLoading, errorText, versions), modifier = Modifier.weight(1f, fill = false), transitionSpec = {
                fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f) togetherWith fadeOut(tween(120))
            }, label = "aiResult") { (loading, error, result) ->
                when {
                    // Loading is checked first, so the spinner shows even if an old error or old
                    // versions are still being passed in.
                    loading -> Column(Modifier
                        .fillMaxWidth()
                        .padding(vertical = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        KyProgressRing(Modifier.size(26.dp)); Spacer(Modifier.height(10.dp))
                        Text("AI 正在为你写…（一般 3~8 秒）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The error message replaces the candidate list but only shows while isLoading
                    // is false. For example, isLoading=false with errorText="timeout" and versions
                    // non-null shows the error, not the list.
                    error != null -> Text(error, modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    // Each candidate is drawn as a card. The card whose index equals selected gets
                    // a 10% primary tint, and tapping a card sets selected, which switches the
                    // bottom button from generating to using.
                    result != null -> {
                        // The column scrolls because the surrounding weight(fill = false) caps its
                        // height at what the buttons and note leave. Longer lists scroll instead
                        // of pushing the buttons off the dialog.
                        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                            result.forEachIndexed { i, s ->
                                val sel = selected == i
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(KyShapes.media)
                                        .background(if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceContainerHigh)
                                        .kyClickable(0.99f, onClick = { haptics.tick(); selected = i })
                                        .padding(12.dp)
                                ) {
                                    // The preview is cut to six lines with an ellipsis, but onUse
                                    // still receives the full string from versions.
                                    Text(
                                        s,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 6,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                    else -> Text("输入关键词，AI 帮你起草一段文案；\n生成后点选一条，再点「使用这段文案」。", modifier = Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 19.sp, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(16.dp))
            // 选中候选后显示「使用」, 否则显示「生成」(重新生成时清除选中)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The use button appears only when versions exist and a card is selected. For
                // example, selected = 1 with three versions passes the second string to onUse.
                if (versions != null && selected >= 0) {
                    KyGradientButton(
                        "使用这段文案",
                        { haptics.soft(); onUse(versions[selected]) },
                        Modifier.weight(1f),
                        height = 44.dp, cornerRadius = 22.dp
                    )
                } else {
                    // The generate button is disabled while keywords are blank or a request is
                    // loading, and it shows its loading state during the request. Clearing
                    // selected before onGenerate means a fresh result never arrives with an old
                    // index already chosen.
                    KyGradientButton(
                        "生成文案",
                        { haptics.soft(); selected = -1; onGenerate() },
                        Modifier.weight(1f),
                        enabled = keywords.isNotBlank() && !isLoading,
                        isLoading = isLoading, height = 44.dp, cornerRadius = 22.dp
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // A fixed note sits under the buttons, centred and slightly faded, and is shown in
            // every state.
            Text(
                "内容由 AI 生成，使用前可自由修改；发布时仍会经过内容审核",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
    }
}

/** 标签输入组件: 已选标签 + 输入框 + 热门标签推荐. onAdd 返回错误文案, 成功时返回 null */
@Composable fun TagInputField(state: TagInputState, hotTags: List<String>, onAdd: (String) -> String?, onRemove: (String) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The draft text and the latest error message live only in this composable. Tags that were
    // added successfully live in state, and the caller updates them through onAdd and onRemove.
    var input by remember { mutableStateOf("") }; var errorText by remember { mutableStateOf<String?>(null) }; val haptics = rememberKyHaptics()
    Column(modifier = modifier.fillMaxWidth()) {
        // The label states the limits, but the code here never checks tag length. Only the
        // suggestion row reads MAX_TAGS, and the limits are otherwise left to onAdd.
        Text("标签（最多 3 个，每个 ≤15 字）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium); Spacer(Modifier.height(6.dp))
        // The row of added tags is drawn only when there is at least one tag, together with its
        // trailing spacer. It scrolls sideways so long tags never wrap.
        if (state.tags.isNotEmpty()) { Row(Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            state.tags.forEach { tag ->
                Row(Modifier
                    .clip(KyShapes.chip)
                    .background(BrandGradients.primaryH)
                    .padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("#$tag", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium); Spacer(Modifier.width(4.dp))
                    // Each remove icon calls onRemove with its own tag and is disabled along with
                    // the whole field when enabled is false.
                    Icon(Icons.Filled.Close, "删除标签 $tag", Modifier
                        .size(13.dp)
                        .clip(KyShapes.chip)
                        .clickable(enabled = enabled, onClick = { onRemove(tag) }), Color.White.copy(alpha = 0.85f))
                }
            }
        }; Spacer(Modifier.height(6.dp)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Pressing Done ignores blank input. If onAdd returns a message, the input is kept
                // and the message is shown. If onAdd returns null, the input and error are cleared
                // and a haptic tick plays.
                KyTextField(value = input, onValueChange = { input = it }, placeholder = { Text("输入后回车添加") }, singleLine = true, enabled = enabled, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { if (input.isNotBlank()) { val addError = onAdd(input); if (addError != null) errorText = addError else { input = ""; errorText = null; haptics.tick() } } }))
            }
            Spacer(Modifier.width(8.dp))
            // The add button turns grey and unclickable while the input is blank and uses the
            // brand gradient otherwise. Its click runs the same onAdd handling as the Done action.
            Box(Modifier
                .size(40.dp)
                .clip(KyShapes.chip)
                .then(if (input.isBlank()) Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh) else Modifier.background(BrandGradients.primaryH))
                .clickable(enabled = enabled && input.isNotBlank(), onClick = { val addError = onAdd(input); if (addError != null) errorText = addError else { input = ""; errorText = null; haptics.tick() } }), contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.Add, "添加标签", Modifier.size(20.dp), if (input.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else Color.White) }
        }
        // The error line stays visible until a later successful add clears it. Typing into the
        // field alone does not hide it.
        if (errorText != null) { Spacer(Modifier.height(4.dp)); Text(errorText ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        // Suggestions disappear once MAX_TAGS tags exist, the same limit the label text gives.
        if (hotTags.isNotEmpty() && state.tags.size < TagInputState.MAX_TAGS) {
            Spacer(Modifier.height(8.dp))
            // 热门标签最多展示 6 个, 已添加的高亮且不可再点
            Row(Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A hot tag counts as already added if it matches an added tag with case ignored.
                // For example, with "Travel" added, the suggestion "travel" is tinted and cannot
                // be tapped. A tapped suggestion goes straight to onAdd, and only a returned error
                // changes local state.
                hotTags.take(6).forEach { tag ->
                    val sel = state.tags.any { it.equals(tag, ignoreCase = true) }
                    Box(
                        Modifier
                            .clip(KyShapes.chip)
                            .background(
                                if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceContainerHigh
                            )
                            .clickable(enabled = enabled && !sel, onClick = { val addError = onAdd(tag); if (addError != null) errorText = addError })
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) { Text("#${tag}", color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
                }
            }
        }
    }
}
