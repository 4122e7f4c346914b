/*
 * Renders the two-card password reset flow and passes every input and button press to a
 * ForgotPasswordViewModel, whose single uiState drives everything shown. Each text field has its
 * own change handler, the send button calls sendCode, and the reset button clears focus before
 * calling submit, so the screen keeps no form state of its own. The screen is left through
 * onResetSucceeded, which fires when the state reports a finished reset, or through the top bar's
 * onBack. The content scrolls under a floating top bar that blurs it through a shared HazeState,
 * with the Scaffold as the haze source and the bar drawn after it.
 */
package top.dalrato.app.ui.login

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
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MailOutline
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
import top.dalrato.app.core.captcha.AliyunCaptchaManager
import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.data.repository.AuthRepository
import top.dalrato.app.ui.components.KyCard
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
 * 忘记密码屏 · 极光导航
 *
 * 顶部玻璃 TopBar + 浮空步骤指示 + 双步骤卡（验证身份 / 设置新密码）。
 *
 * 交互决策：
 * - 发送验证码 = 独立按钮，不管有没有填新密码都可发送
 * - 重置密码按钮 = canSubmit 门禁
 */
@Composable
fun ForgotPasswordScreen(
    authRepository: AuthRepository,
    captchaManager: CaptchaManager,
    onResetSucceeded: () -> Unit,
    onBack: () -> Unit,
) {
    // The factory hands the repository and captcha manager to the view model. viewModel() returns
    // the instance already held by the current ViewModelStoreOwner when there is one, so the
    // factory runs only on first creation and the form survives recomposition.
    val viewModel: ForgotPasswordViewModel = viewModel(
        factory = ForgotPasswordViewModel.factory(authRepository, captchaManager)
    )
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // parts below that read it.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, this effect is set up once. When the screen leaves composition, destroy() is
    // called only if the manager is an AliyunCaptchaManager; any other CaptchaManager is left
    // untouched.
    DisposableEffect(Unit) { onDispose { (captchaManager as? AliyunCaptchaManager)?.destroy() } }
    // Keyed on the flag itself, the effect restarts only when resetSucceeded changes, so the
    // callback runs on the change to true and not on every recomposition.
    LaunchedEffect(state.resetSucceeded) { if (state.resetSucceeded) onResetSucceeded() }

    // Haze 模糊场
    val hazeState = remember { HazeState() }
    // Height reserved at the top of the content so the first card starts below the floating top
    // bar instead of under it.
    val topBarSpace = topBarSpace()

    // Children of a Box draw in order, so KyTopBar, declared after the Scaffold, sits above the
    // scrolling content.
    Box(Modifier.fillMaxSize()) {
        // Two aurora layers tint the background with the brand colors, with alpha 0.12 in the dark
        // scheme and 0.07 in the light one. hazeSource makes this whole layer the content that the
        // top bar blurs. Zero content insets mean the Scaffold adds no system-bar padding of its
        // own.
        Scaffold(
            modifier = Modifier.fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 1f, 0.5f, 0.08f)
                .aurora(brandSecondary, if (isDarkScheme()) 0.12f else 0.07f, 0.8f, 0.88f, 0.6f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding).padding(top = topBarSpace)) {
                // imePadding follows verticalScroll, so the keyboard inset is added to the
                // scrolled content and the lower fields can be scrolled above the keyboard.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 步骤索引：0 = 验证身份（第一张卡片），1 = 设置新密码（第二张卡片）
                    val step = if (state.account.isNotBlank()) 1 else 0

                    // 步骤指示
                    KyStepIndicator(
                        steps = listOf("验证身份", "设置新密码"),
                        current = step,
                        modifier = Modifier.padding(bottom = 20.dp),
                    )

                    // 第一张卡片：验证身份
                    KyCard(contentPadding = PaddingValues(20.dp)) {
                        KyStepCardHeader(
                            icon = Icons.Outlined.MailOutline,
                            title = "验证身份",
                            subtitle = "输入注册时使用的邮箱或手机号，我们会向你发送验证码",
                        )
                        Spacer(Modifier.height(16.dp))
                        // Only the blankness of this value decides the step. Typing a first
                        // non-blank character moves the indicator to 设置新密码, even before any code
                        // is sent.
                        KyTextField(
                            value = state.account,
                            onValueChange = viewModel::onAccountChange,
                            label = { Text("邮箱或手机号") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Next,
                            ),
                            singleLine = true,
                            colors = KyFieldColors(),
                            shape = kyFieldShape,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the code field whatever row width the send button
                            // leaves.
                            KyTextField(
                                value = state.code,
                                onValueChange = viewModel::onCodeChange,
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
                            // 发送验证码独立于新密码填写状态
                            KyGlassButton(
                                text = when {
                                    // The checks run in order, so an active send takes priority
                                    // over the countdown. For example, isSending with
                                    // sendCountdown 30 still reads 发送中…, while isSending false
                                    // with sendCountdown 30 reads 30s.
                                    state.isSending -> "发送中…"
                                    // The button is enabled only while no send is running and
                                    // sendCountdown is exactly 0. Repeat sends therefore stay
                                    // blocked until the view model brings the countdown back to 0.
                                    state.sendCountdown > 0 -> "${state.sendCountdown}s"
                                    else -> "发送验证码"
                                },
                                onClick = viewModel::sendCode,
                                enabled = !state.isSending && state.sendCountdown == 0,
                            )
                        }
                        // The info message always appears under the first card, whatever the step,
                        // and uses the primary color to set it apart from errors.
                        if (state.infoMessage != null) {
                            Spacer(Modifier.height(12.dp))
                            // The !! depends on the null check above, which reads the same state
                            // within this composition pass.
                            Text(
                                state.infoMessage!!,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // step=0 时显示提交错误
                        if (step == 0 && state.errorMessage != null) {
                            Spacer(Modifier.height(12.dp))
                            // The error appears here only while the account is blank. With account
                            // "" step is 0, but any non-blank account such as "a" gives step 1 and
                            // moves the same errorMessage to the second card, whatever action
                            // produced it.
                            KyInlineError(state.errorMessage!!)
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // 第二张卡片：设置新密码
                    KyCard(contentPadding = PaddingValues(20.dp)) {
                        // The subtitle states the password rule, but this screen does not check
                        // it. Only state.canSubmit from the view model gates the reset button.
                        KyStepCardHeader(
                            icon = Icons.Outlined.Lock,
                            title = "设置新密码",
                            subtitle = "至少6位，包含字母、数字、符号中的至少两种",
                        )
                        Spacer(Modifier.height(16.dp))
                        // The trailing toggle changes only this field's masking. The confirm field
                        // below stays masked whatever passwordVisible is.
                        KyTextField(
                            value = state.newPassword,
                            onValueChange = viewModel::onNewPasswordChange,
                            label = { Text("新密码") },
                            visualTransformation = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Next,
                            ),
                            trailingIcon = {
                                KyIconButton(onClick = viewModel::togglePasswordVisible) {
                                    // The content description names the action a tap will take, so
                                    // it reads 隐藏密码 while the password is shown and 显示密码 while it
                                    // is hidden.
                                    Icon(
                                        if (state.passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                        if (state.passwordVisible) "隐藏密码" else "显示密码",
                                    )
                                }
                            },
                            singleLine = true,
                            colors = KyFieldColors(),
                            shape = kyFieldShape,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                        // The confirm field is always masked and only forwards its text to
                        // onConfirmPasswordChange. Nothing in this screen compares it with the new
                        // password.
                        KyTextField(
                            value = state.confirmPassword,
                            onValueChange = viewModel::onConfirmPasswordChange,
                            label = { Text("确认密码") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            singleLine = true,
                            colors = KyFieldColors(),
                            shape = kyFieldShape,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // step=1 时显示提交错误
                        if (step == 1 && state.errorMessage != null) {
                            Spacer(Modifier.height(12.dp))
                            // This shows the same errorMessage as the first card. Because step is
                            // either 0 or 1, exactly one of the two blocks displays it.
                            KyInlineError(state.errorMessage!!)
                        }
                    }

                    // The reset click lambda below is remembered per focusManager and viewModel,
                    // so the same instance is kept across recompositions. It clears focus first,
                    // which also dismisses the keyboard, and then calls submit. Its enabled and
                    // loading states come only from canSubmit and isSubmitting, separate from the
                    // send button.
                    Spacer(Modifier.height(20.dp))

                    // 重置密码按钮（canSubmit 门禁）
                    KyGradientButton(
                        text = "重置密码",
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

        // 玻璃顶栏（浮在 Scaffold 之上）
        KyTopBar(
            title = "重置密码",
            onBack = onBack,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
        )
    }
}
