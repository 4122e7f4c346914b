/*
 * Login form screen: account and password fields, an optional note about the captcha, an inline
 * error, a submit button and links to register or reset. LoginViewModel holds all form state. The
 * screen renders uiState and forwards edits and taps to it, and it calls onLoginSucceeded once the
 * view model reports success. Aurora layers, a HazeState and an overlaid KyTopBar handle the look,
 * with content pushed below the bar by topBarSpace.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Person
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
import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.data.repository.AuthRepository
import top.dalrato.app.ui.components.KyCard
import top.dalrato.app.ui.components.KyGradientButton
import top.dalrato.app.ui.components.KyIconButton
import top.dalrato.app.ui.components.KyTextButton
import top.dalrato.app.ui.components.KyTextField
import top.dalrato.app.ui.components.KyTopBar
import top.dalrato.app.ui.components.topBarSpace
import top.dalrato.app.ui.theme.aurora
import top.dalrato.app.ui.theme.brandPrimary
import top.dalrato.app.ui.theme.brandSecondary
import top.dalrato.app.ui.theme.isDarkScheme

/**
 * 登录屏 · 极光导航
 *
 * 账号（邮箱或手机号）+ 密码；站点开启验证码时提交前先做人机验证。
 * 登录成功后由 [onLoginSucceeded] 返回进入登录前的页面。
 */
@Composable
fun LoginScreen(
    authRepository: AuthRepository,
    captchaManager: CaptchaManager,
    onLoginSucceeded: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onBack: () -> Unit,
) {
    // The view model is scoped to the current ViewModelStoreOwner, so typed input survives
    // recomposition. The factory is only used when no instance exists yet.
    val viewModel: LoginViewModel = viewModel(
        factory = LoginViewModel.factory(authRepository, captchaManager)
    )
    // Collecting with the lifecycle stops collection while the screen is below the started state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, this effect is set up once when the screen enters composition. The
    // DisposableEffectResult that CaptchaDisposer returns runs when the screen leaves.
    DisposableEffect(Unit) { CaptchaDisposer(captchaManager) }
    // Navigation is done as an effect of the flag instead of inside submit, so it happens once per
    // change of loginSucceeded and not on every recomposition.
    LaunchedEffect(state.loginSucceeded) { if (state.loginSucceeded) onLoginSucceeded() }

    val hazeState = remember { HazeState() }
    val topBarSpace = topBarSpace()

    Box(Modifier.fillMaxSize()) {
        // Two aurora layers with different colors and parameters are stacked before hazeSource, so
        // the top bar blurs both of them.
        Scaffold(
            modifier = Modifier.fillMaxSize()
                .aurora(brandPrimary, if (isDarkScheme()) 0.12f else 0.07f, 1f, 0.5f, 0.08f)
                .aurora(brandSecondary, if (isDarkScheme()) 0.12f else 0.07f, 0.8f, 0.88f, 0.6f)
                .hazeSource(hazeState),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding).padding(top = topBarSpace)) {
                // verticalScroll comes before imePadding, so the keyboard shrinks the visible area
                // while the whole form can still scroll into view.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 20.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    KyCard(contentPadding = PaddingValues(20.dp)) {
                        KyStepCardHeader(
                            icon = Icons.Outlined.Person,
                            title = "欢迎回来",
                            subtitle = "使用注册时的邮箱或手机号登录",
                        )
                        Spacer(Modifier.height(16.dp))
                        // The email keyboard is used because the account can be an email; the
                        // field accepts any text and the Next action moves focus to the password.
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
                        // The same passwordVisible flag drives the transformation, the icon and
                        // the icon's description, so they cannot drift apart.
                        KyTextField(
                            value = state.password,
                            onValueChange = viewModel::onPasswordChange,
                            label = { Text("密码") },
                            visualTransformation = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            trailingIcon = {
                                KyIconButton(onClick = viewModel::togglePasswordVisible) {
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
                        // The note only warns that a human check will happen. The check itself is
                        // started by the view model on submit.
                        if (state.captchaEnabled) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "登录前需要完成一次人机验证",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // 封禁提示（原因与解封时间）优先于普通错误
                        val message = state.bannedMessage ?: state.errorMessage
                        // This is the only error slot on the form, shown under the fields inside
                        // the card.
                        if (message != null) {
                            Spacer(Modifier.height(12.dp))
                            KyInlineError(message)
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    // The lambda is remembered so the button gets the same instance on each
                    // recomposition. Clearing focus first hides the keyboard before submit starts.
                    KyGradientButton(
                        text = "登录",
                        onClick = remember(focusManager, viewModel) {
                            { focusManager.clearFocus(); viewModel.submit() }
                        },
                        enabled = state.canSubmit,
                        isLoading = state.isSubmitting,
                        height = 52.dp,
                        cornerRadius = 26.dp,
                    )

                    Spacer(Modifier.height(8.dp))

                    // SpaceBetween puts register at the left edge and forgot-password at the right
                    // edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        KyTextButton(onClick = onRegister) { Text("注册新账号") }
                        KyTextButton(onClick = onForgotPassword) { Text("忘记密码？") }
                    }
                }
            }
        }

        // The bar is drawn last in the Box, so it sits above the scrolling form and blurs it
        // through hazeState.
        KyTopBar(
            title = "登录",
            onBack = onBack,
            modifier = Modifier.align(Alignment.TopCenter),
            hazeState = hazeState,
        )
    }
}
