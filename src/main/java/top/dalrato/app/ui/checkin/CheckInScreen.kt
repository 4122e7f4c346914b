/*
 * Renders the check-in screen from the single `uiState` flow of a `CheckInViewModel`, which is
 * created with a factory around the given repository. The state picks one of three bodies: a
 * spinner, an error with retry, or the status content (streak card, heatmap, mood pills, message
 * field and submit button). The same state also drives two overlays: a success dialog that is
 * dismissed through the ViewModel 700 ms after a streak appears, and a profile-incomplete alert
 * whose confirm path dismisses it and then calls `onOpenWeb`. A shared `HazeState` links the
 * Scaffold content, marked as the haze source, to the top bar that is drawn over it.
 */
package top.dalrato.app.ui.checkin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.delay
import top.dalrato.app.data.repository.CheckInRepository
import top.dalrato.app.ui.common.ErrorRetry
import top.dalrato.app.ui.components.CheckInHeatmap
import top.dalrato.app.ui.components.GradientText
import top.dalrato.app.ui.components.KyAlertDialog
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyProgressRing
import top.dalrato.app.ui.components.KyTextField
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.SectionTitle
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.components.checkInDaysToLocalDates
import top.dalrato.app.ui.theme.BrandGradients
import top.dalrato.app.ui.theme.KyShapes
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.isDarkScheme
import top.dalrato.app.ui.theme.softShadow

@Composable
fun CheckInScreen(
    repository: CheckInRepository,
    onBack: () -> Unit,
    onOpenWeb: () -> Unit,
) {
    // `viewModel` scopes the instance to the current ViewModelStoreOwner, so the factory runs only
    // when no instance exists yet; a different `repository` passed on a later recomposition does
    // not replace the existing ViewModel.
    val vm: CheckInViewModel = viewModel(factory = CheckInViewModel.factory(repository))
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is seen only on return.
    val state by vm.uiState.collectAsStateWithLifecycle()

    // 签到成功后停留 700ms 再关闭成功弹层
    LaunchedEffect(state.successStreak) {
        // The effect is keyed on `successStreak`, so a new non-null value restarts the timer, and
        // a change back to null cancels any pending delay before it can call `dismissSuccess`
        // again.
        if (state.successStreak != null) {
            delay(700)
            vm.dismissSuccess()
        }
    }

    // The dialog has no dismiss action of its own, so it stays on screen exactly as long as
    // `successStreak` is non-null.
    if (state.successStreak != null) {
        CheckInSuccessDialog(streak = state.successStreak!!)
    }

    if (state.profileIncomplete) {
        // With an empty list the generic hint is shown; otherwise each field is passed through
        // `fieldLabel` and joined, so ["avatar", "bio"] gives "签到前需要补全：头像、简介", and unknown names
        // appear raw.
        val missingHint = if (state.missingFields.isEmpty()) "签到前需要先补全个人资料"
            else "签到前需要补全：" + state.missingFields.joinToString("、") { fieldLabel(it) }
        // Cancel and outside taps only clear the flag, while confirm clears it first and then
        // leaves for the web page.
        KyAlertDialog(
            onDismissRequest = vm::dismissProfileIncomplete,
            title = "请先完善资料",
            text = missingHint,
            confirmText = "去网页端补全",
            dismissText = "取消",
            onConfirm = {
                vm.dismissProfileIncomplete()
                onOpenWeb()
            },
        )
    }

    // Remembered so that the Scaffold's `hazeSource` and the `KyTopBar` below keep using the same
    // instance across recompositions.
    val hazeState = remember { HazeState() }
    // Used as the top padding of the content column, so the first card starts below the top bar
    // that overlays it instead of underneath it.
    val topBarSpace = topBarSpace()
    Box(Modifier.fillMaxSize()) {
        // Transparent container and zero content insets let the aurora background fill the whole
        // screen; the brand tint uses a different strength in dark and light schemes.
        Scaffold(
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            modifier = Modifier.fillMaxSize().aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 0.9f, 0.2f, 0f).hazeSource(hazeState),
        ) { padding ->
            Box(Modifier.fillMaxSize()) {
                // Copied into a local so that `when` can smart-cast it to non-null in the content
                // branch.
                val status = state.status
                // Branch order matters: the spinner is shown only while loading with no status
                // yet, the error only when nothing is loading and no status exists, and any
                // existing status keeps the content visible even during a reload. In the content
                // column, `imePadding` comes after `verticalScroll`, so keyboard space is added
                // inside the scrollable area and the field can scroll above the keyboard.
                when {
                    state.isLoading && status == null -> {
                        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                            KyProgressRing()
                        }
                    }
                    status == null -> {
                        Box(Modifier.padding(padding)) {
                            // `remember(vm)` keeps one callback object per ViewModel, so
                            // `ErrorRetry` receives the same instance on every recomposition.
                            ErrorRetry(message = state.errorMessage ?: "加载失败", onRetry = remember(vm) { CheckInLoadStatusReference(vm) })
                        }
                    }
                    else -> Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .verticalScroll(rememberScrollState())
                            .imePadding()
                            .padding(start = 16.dp, top = topBarSpace, end = 16.dp, bottom = 16.dp),
                    ) {
                        KyCard(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("连续签到", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                                GradientText("${status.streak} 天", MaterialTheme.typography.headlineSmall, BrandGradients.primaryH)
                                Spacer(Modifier.height(4.dp))
                                Text("累计签到 ${status.totalDays} 天", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        SectionTitle("最近 30 天")
                        // Each day is reduced to a (date, checkedIn) pair before conversion; the
                        // number of cells comes from `recentDays`, not from the "30 天" heading.
                        CheckInHeatmap(
                            checkInDaysToLocalDates(status.recentDays.map { it.date to it.checkedIn }),
                        )
                        Spacer(Modifier.height(16.dp))
                        SectionTitle("今天心情（可选）")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Once `checkedInToday` is true, taps on the pills are ignored, though
                            // the pills themselves stay enabled.
                            CheckInUiState.MOODS.forEach { mood ->
                                KyFilterPill(
                                    label = mood,
                                    selected = state.mood == mood,
                                    onClick = { if (!state.checkedInToday) vm.onMoodChange(mood) },
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        val kyTextFieldColors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                            focusedContainerColor = MaterialTheme.colorScheme.surface,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        )
                        // The field only forwards edits through a stable reference and becomes
                        // read-only after today's check-in; it does not truncate the text here.
                        KyTextField(
                            value = state.content,
                            onValueChange = remember(vm) { CheckInContentChangeReference(vm) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.checkedInToday,
                            label = { Text(text = "一句话寄语（可选，≤200 字）") },
                            placeholder = { Text("分享今天发生的事（最多 200 字）") },
                            colors = kyTextFieldColors,
                            shape = KyShapes.chip,
                        )
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // `String.length` counts UTF-16 code units, so a character outside the
                            // Basic Multilingual Plane, such as an emoji, adds 2 to this counter.
                            Text(
                                "${state.content.length}/200",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // This is the same `errorMessage` that fills the load-failure screen; here
                        // it appears inline when a status is already loaded.
                        state.errorMessage?.let { message ->
                            Spacer(Modifier.height(8.dp))
                            Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(24.dp))
                        // The label changes after check-in, while `canSubmit` alone decides
                        // whether the button can be pressed.
                        KyGradientButton(
                            text = if (state.checkedInToday) "今日已签到" else "签到",
                            onClick = remember(vm) { CheckInSubmitReference(vm) },
                            enabled = state.canSubmit,
                            isLoading = state.isSubmitting,
                        )
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
        // Declared after the Scaffold inside the Box, so it draws on top of the scrolling content
        // and blurs it through `hazeState`.
        KyTopBar(title = "签到", onBack = onBack, hazeState = hazeState, modifier = Modifier.align(Alignment.TopCenter))
    }
}

/**
 * `onDismissRequest` does nothing, so back presses and outside taps cannot close the dialog; it
 * closes only when the caller stops composing it.
 */
@Composable
private fun CheckInSuccessDialog(streak: Int) {
    // 柔光圆 + 弹簧缩放 0.4→1 + 淡入
    Dialog(
        onDismissRequest = {},
    ) {
        // The shadow is applied before `clip`, so the glow spreads outside the 180 dp circle
        // instead of being cut off by it.
        Box(
            modifier = Modifier
                .size(180.dp)
                .softShadow(brandPrimary, 90.dp, 0.45f, 16.dp, 8.dp)
                .clip(CircleShape)
                .background(BrandGradients.primaryDiag),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The state starts hidden and targets visible, so the enter transition plays once,
                // when the dialog first composes. The spring with damping 0.5 overshoots slightly as
                // the check mark scales from 0.4 to 1.
                AnimatedVisibility(
                    visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                    enter = fadeIn() +
                        scaleIn(
                            animationSpec = spring(dampingRatio = 0.5f),
                            initialScale = 0.4f,
                        ),
                ) {
                    // The description is null because the "签到成功" text below already states the
                    // result.
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text("签到成功", color = Color.White, style = MaterialTheme.typography.titleMedium)
                // `streak` is the value captured when the dialog was composed, that is, the
                // `successStreak` that triggered it.
                Text(
                    "连续 $streak 天",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * 字段名 → 中文名称映射,未知字段原样返回。
 */
fun fieldLabel(field: String): String = when (field) {
    "avatar" -> "头像"
    "gender" -> "性别"
    "bio" -> "简介"
    "grade" -> "年级"
    "birthday" -> "生日"
    else -> field
}
