/*
 * Top-level login state: not yet checked, logged in with a user, or logged out.
 */
package top.dalrato.app.data.repository

import top.dalrato.app.data.model.User

/** 顶层登录状态。 */
sealed interface AuthState {
    /** 尚未检查登录态。 */
    data object Unknown : AuthState

    data class LoggedIn(val user: User) : AuthState

    data object LoggedOut : AuthState
}
