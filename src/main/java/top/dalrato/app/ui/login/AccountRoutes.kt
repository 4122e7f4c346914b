/*
 * Registers the login, register and forgot-password destinations on the app's navigation graph.
 * Each screen gets its repositories and captcha manager from AppDependencies, and it gets its
 * exits as callbacks that call the shared NavHostController. How far each exit pops decides where
 * the user lands after finishing.
 */
package top.dalrato.app.ui.login

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import top.dalrato.app.ui.navigation.AppDependencies
import top.dalrato.app.ui.navigation.Routes

/** 账号相关路由：登录、注册、找回密码。 */
fun NavGraphBuilder.accountRoutes(deps: AppDependencies, navController: NavHostController) {
    // Success and back do the same thing: they pop only the login entry.
    composable(Routes.LOGIN) {
        LoginScreen(
            authRepository = deps.authRepository,
            captchaManager = deps.captchaManager,
            // 会话已由 AuthRepository 保存，回到进入登录前的页面
            onLoginSucceeded = { navController.popBackStack() },
            onRegister = { navController.navigate(Routes.REGISTER) },
            onForgotPassword = { navController.navigate(Routes.FORGOT_PASSWORD) },
            onBack = { navController.popBackStack() },
        )
    }
    // The register screen is usually opened from login, so a success pops through LOGIN inclusive.
    // For example, Home > Login > Register becomes Home.
    composable(Routes.REGISTER) {
        RegisterScreen(
            authRepository = deps.authRepository,
            configRepository = deps.configRepository,
            captchaManager = deps.captchaManager,
            // 注册即登录：连同登录页一起退出
            onRegistered = {
                if (!navController.popBackStack(Routes.LOGIN, inclusive = true)) navController.popBackStack()
            },
            onBack = { navController.popBackStack() },
        )
    }
    // A reset pops only this screen, so the user goes back to whatever entry sat below it, usually
    // the login screen.
    composable(Routes.FORGOT_PASSWORD) {
        ForgotPasswordScreen(
            authRepository = deps.authRepository,
            captchaManager = deps.captchaManager,
            // 重置成功后回到登录页用新密码登录
            onResetSucceeded = { navController.popBackStack() },
            onBack = { navController.popBackStack() },
        )
    }
}
