/*
 * Registration screen driven by RegisterViewModel's step: QUIZ asks the school-motto fill-in
 * questions, INFO appears after a passed human check and leads back to the quiz, and FORM collects
 * email or phone, code, password, nickname and grade. The view model decides every step change,
 * and this screen only renders state.step and forwards input. Text edits go through handler
 * objects remembered per view model. A quiz error starts a shake animation on the quiz card. When
 * registerSucceeded becomes true, onRegistered runs, and the route then pops both register and
 * login.
 */
package top.dalrato.app.ui.login

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.data.repository.AuthRepository
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyFilterPill
import top.dalrato.app.ui.components.KyGlassButton
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyIconButton
import top.dalrato.app.ui.components.KyTextField
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.brandSecondary
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 注册屏 · 极光导航
 *
 * 站点配置了校训填字时先答题（多次答错后需人机验证，通过后进入说明步骤再继续答题），
 * 然后填写邮箱或手机号 + 验证码、密码、昵称与年级。注册成功即为登录状态。
 */
@Composable
fun RegisterScreen(
    authRepository: AuthRepository,
    configRepository: ConfigRepository,
    captchaManager: CaptchaManager,
    onRegistered: () -> Unit,
    onBack: () -> Unit,
) {
    // The view model is scoped to the current ViewModelStoreOwner, so the step, answers and form
    // fields survive recomposition. The factory is only used on first creation.
    val viewModel: RegisterViewModel = viewModel(
        factory = RegisterViewModel.factory(authRepository, configRepository, captchaManager)
    )
    // All rendering below reads this one snapshot, so a single state change updates the step, the
    // fields and the buttons together.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, so the captcha manager's disposal step is set up once and runs when the
    // screen leaves composition.
    DisposableEffect(Unit) { CaptchaDisposer(captchaManager) }
    // Leaving on success is an effect of the flag, so onRegistered runs when registerSucceeded
    // turns true and not on every recomposition.
    LaunchedEffect(state.registerSucceeded) { if (state.registerSucceeded) onRegistered() }

    // 答错时答题卡左右摇晃
    val shake = remember { Animatable(0f) }
    // The effect restarts whenever the quizError value changes. A new error text cancels a running
    // shake and starts it again.
    LaunchedEffect(state.quizError) { shakeQuizError(state, shake) }

    // Each handler is remembered and keyed on the view model, so fields get the same callback
    // instance on every recomposition. A new view model gets new handlers.
    val onQuizAnswerChange = remember(viewModel) { QuizAnswerChangeHandler(viewModel) }
    val onContinueQuiz = remember(viewModel) { ContinueQuizAfterInfoHandler(viewModel) }
    val onEmailChange = remember(viewModel) { EmailChangeHandler(viewModel) }
    val onPhoneChange = remember(viewModel) { PhoneChangeHandler(viewModel) }
    val onCodeChange = remember(viewModel) { CodeChangeHandler(viewModel) }
    val onPasswordChange = remember(viewModel) { PasswordChangeHandler(viewModel) }
    val onNicknameChange = remember(viewModel) { NicknameChangeHandler(viewModel) }
    val onSendCode = remember(viewModel) { SendCodeHandler(viewModel) }
    val onTogglePassword = remember(viewModel) { TogglePasswordVisibleHandler(viewModel) }

    // The same HazeState is the blur source on the Scaffold and is passed to the top bar.
    val hazeState = remember { HazeState() }
    val topBarSpace = topBarSpace()

    Box(Modifier.fillMaxSize()) {
        // The background matches the login screen: two aurora layers under a transparent container
        // with zero insets.
        Scaffold(
            modifier = Modifier.fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 1f, 0.5f, 0.08f)
                .aurora(brandSecondary, if (isDarkScheme()) 0.12f else 0.07f, 0.8f, 0.88f, 0.6f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding).padding(top = topBarSpace)) {
                // verticalScroll comes before imePadding, so the longer form can scroll above the
                // keyboard.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 没有答题时只有填写资料一步，不显示步骤指示
                    if (state.quizAvailable) {
                        // INFO counts as part of the quiz step, so only FORM lights the second
                        // step. Both QUIZ and INFO give current 0.
                        KyStepIndicator(
                            steps = listOf("校园答题", "填写资料"),
                            current = if (state.step == RegisterStep.FORM) 1 else 0,
                            modifier = Modifier.padding(bottom = 20.dp),
                        )
                    }

                    // Exactly one card and button pair is shown for the current step.
                    when (state.step) {
                        RegisterStep.QUIZ -> {
                            // The shake value is scaled to pixels of a 12dp unit. For example, 1
                            // moves the card 12dp right and -0.5 moves it 6dp left. Using
                            // graphicsLayer moves the card without a new layout pass.
                            KyCard(
                                modifier = Modifier.graphicsLayer { translationX = shake.value * 12.dp.toPx() },
                                contentPadding = PaddingValues(20.dp),
                            ) {
                                KyStepCardHeader(
                                    icon = Icons.Outlined.School,
                                    title = "校园答题",
                                    subtitle = "补全下面的校训填字，证明你是本校同学",
                                )
                                // Answers are matched to questions by index. When the answer list
                                // is shorter than the question list, the missing entries show as
                                // empty fields.
                                state.quizQuestions.forEachIndexed { index, question ->
                                    Spacer(Modifier.height(16.dp))
                                    Text(question, style = MaterialTheme.typography.bodyMedium)
                                    Spacer(Modifier.height(8.dp))
                                    KyTextField(
                                        value = state.quizAnswers.getOrElse(index) { "" },
                                        onValueChange = { onQuizAnswerChange(index, it) },
                                        label = { Text("答案") },
                                        singleLine = true,
                                        colors = KyFieldColors(),
                                        shape = kyFieldShape,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                                // The !! is needed because reading through the delegated state
                                // gives no smart cast; the null check on this line guards it.
                                if (state.quizError != null) {
                                    Spacer(Modifier.height(12.dp))
                                    KyInlineError(state.quizError!!)
                                }
                            }
                            Spacer(Modifier.height(20.dp))
                            // The button is only disabled while a quiz submission is running.
                            // Empty answers are not blocked here.
                            KyGradientButton(
                                text = "提交答案",
                                onClick = remember(focusManager, viewModel) {
                                    { focusManager.clearFocus(); viewModel.submitQuiz() }
                                },
                                enabled = !state.quizSubmitting,
                                isLoading = state.quizSubmitting,
                                height = 52.dp,
                                cornerRadius = 26.dp,
                            )
                        }

                        // No input on this step; the button only returns to the quiz through
                        // onContinueQuiz.
                        RegisterStep.INFO -> {
                            KyCard(contentPadding = PaddingValues(20.dp)) {
                                KyStepCardHeader(
                                    icon = Icons.Outlined.VerifiedUser,
                                    title = "人机验证已通过",
                                    subtitle = "请仔细核对每一处填字后再提交，答错仍需重新验证",
                                )
                            }
                            Spacer(Modifier.height(20.dp))
                            KyGradientButton(
                                text = "继续答题",
                                onClick = onContinueQuiz,
                                height = 52.dp,
                                cornerRadius = 26.dp,
                            )
                        }

                        // Both method pills call switchMethod, and the selected pill follows
                        // state.method.
                        RegisterStep.FORM -> {
                            KyCard(contentPadding = PaddingValues(20.dp)) {
                                KyStepCardHeader(
                                    icon = Icons.Outlined.PersonAdd,
                                    title = "填写资料",
                                    subtitle = "验证邮箱或手机号后设置密码、昵称与年级",
                                )
                                Spacer(Modifier.height(16.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    KyFilterPill(
                                        label = "邮箱注册",
                                        selected = state.method == RegisterMethod.EMAIL,
                                        onClick = { viewModel.switchMethod(RegisterMethod.EMAIL) },
                                    )
                                    KyFilterPill(
                                        label = "手机号注册",
                                        selected = state.method == RegisterMethod.PHONE,
                                        onClick = { viewModel.switchMethod(RegisterMethod.PHONE) },
                                    )
                                }
                                Spacer(Modifier.height(12.dp))
                                // Only the field for the selected method is on screen, and each
                                // one edits its own value.
                                if (state.method == RegisterMethod.EMAIL) {
                                    KyTextField(
                                        value = state.email,
                                        onValueChange = onEmailChange,
                                        label = { Text("邮箱") },
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.Email,
                                            imeAction = ImeAction.Next,
                                        ),
                                        singleLine = true,
                                        colors = KyFieldColors(),
                                        shape = kyFieldShape,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                } else {
                                    KyTextField(
                                        value = state.phone,
                                        onValueChange = onPhoneChange,
                                        label = { Text("手机号") },
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.Phone,
                                            imeAction = ImeAction.Next,
                                        ),
                                        singleLine = true,
                                        colors = KyFieldColors(),
                                        shape = kyFieldShape,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                                Spacer(Modifier.height(12.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The code field takes the row's free width through
                                    // weight(1f), next to the send button.
                                    KyTextField(
                                        value = state.code,
                                        onValueChange = onCodeChange,
                                        label = { Text("验证码") },
                                        keyboardOptions = KeyboardOptions(
                                            keyboardType = KeyboardType.NumberPassword,
                                            imeAction = ImeAction.Next,
                                        ),
                                        singleLine = true,
                                        colors = KyFieldColors(),
                                        shape = kyFieldShape,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    // Sending takes priority over the countdown in the label. For
                                    // example, a countdown of 42 reads "42s". The button is
                                    // enabled only when no send is running and the countdown is 0.
                                    KyGlassButton(
                                        text = when {
                                            state.isSending -> "发送中…"
                                            state.sendCountdown > 0 -> "${state.sendCountdown}s"
                                            else -> "发送验证码"
                                        },
                                        onClick = onSendCode,
                                        enabled = !state.isSending && state.sendCountdown == 0,
                                    )
                                }
                                Spacer(Modifier.height(12.dp))
                                // Here the Next action is used instead of Done because the
                                // nickname and grade follow.
                                KyTextField(
                                    value = state.password,
                                    onValueChange = onPasswordChange,
                                    label = { Text("密码") },
                                    visualTransformation = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Password,
                                        imeAction = ImeAction.Next,
                                    ),
                                    trailingIcon = {
                                        KyIconButton(onClick = onTogglePassword) {
                                            Icon(
                                                if (state.passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                                if (state.passwordVisible) "隐藏密码" else "显示密码",
                                            )
                                        }
                                    },
                                    supportingText = {
                                        Text(state.passwordRuleError().takeIf { state.password.isNotEmpty() } ?: "至少6位，包含字母、数字、符号中的至少两种")
                                    },
                                    singleLine = true,
                                    colors = KyFieldColors(),
                                    shape = kyFieldShape,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Spacer(Modifier.height(12.dp))
                                // The nickname field is plain text; the view model handles any
                                // checks on it.
                                KyTextField(
                                    value = state.nickname,
                                    onValueChange = onNicknameChange,
                                    label = { Text("昵称") },
                                    singleLine = true,
                                    colors = KyFieldColors(),
                                    shape = kyFieldShape,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    "年级",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(Modifier.height(8.dp))
                                // The grade pills scroll sideways, so any number of options fits
                                // in one row.
                                Row(
                                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // A pill is selected when its text equals state.grade, so at
                                    // most one pill is highlighted unless gradeOptions holds
                                    // duplicates.
                                    state.gradeOptions.forEach { g ->
                                        KyFilterPill(
                                            label = g,
                                            selected = state.grade == g,
                                            onClick = { viewModel.onGradeChange(g) },
                                        )
                                    }
                                }
                                // The form's error slot; quiz errors use their own slot on the
                                // quiz card.
                                if (state.errorMessage != null) {
                                    Spacer(Modifier.height(12.dp))
                                    KyInlineError(state.errorMessage!!)
                                }
                            }
                            Spacer(Modifier.height(20.dp))
                            // canSubmit alone decides whether registration can be sent. Clearing
                            // focus first hides the keyboard.
                            KyGradientButton(
                                text = "注册",
                                onClick = remember(focusManager, viewModel) {
                                    { focusManager.clearFocus(); viewModel.submit() }
                                },
                                enabled = state.canSubmit,
                                isLoading = state.isSubmitting,
                                height = 52.dp,
                                cornerRadius = 26.dp,
                            )
                        }
                    }
                }
            }
        }

        // The bar is drawn last in the Box, so it stays above all three steps.
        KyTopBar(
            title = "注册",
            onBack = onBack,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
        )
    }
}
