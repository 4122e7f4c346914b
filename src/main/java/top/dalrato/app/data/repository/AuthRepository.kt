/*
 * Keeps the signed-in user and an [AuthState] flow in step with the server. Login and register
 * store the returned user as JSON in SecurePrefs and publish LoggedIn. Logout, a session check
 * with no user or an unauthorized error, and any AuthEvents.unauthorized signal wipe local data
 * through SessionCacheCleaner and publish LoggedOut. State stays Unknown until restoreSession,
 * login, register, logout or an unauthorized event sets it; the code-sending, reset, quiz and
 * captcha calls only forward requests.
 */
package top.dalrato.app.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

import top.dalrato.app.core.net.ApiException
import top.dalrato.app.core.net.AuthEvents
import top.dalrato.app.core.net.apiCall
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.data.api.AuthApi
import top.dalrato.app.data.model.CaptchaConfig
import top.dalrato.app.data.model.CaptchaPayload
import top.dalrato.app.data.model.LoginRequest
import top.dalrato.app.data.model.RegisterRequest
import top.dalrato.app.data.model.ResetPasswordRequest
import top.dalrato.app.data.model.SchoolQuizVerifyRequest
import top.dalrato.app.data.model.SendCodeRequest
import top.dalrato.app.data.model.SendSmsRequest
import top.dalrato.app.data.model.User

/**
 * Owns the authentication session lifecycle. This repository manages the cached user,
 * [AuthState], and listens to [AuthEvents] so an unauthorized response anywhere forces a logout.
 */
class AuthRepository(
    private val authApi: AuthApi,
    private val prefs: SecurePrefs,
    private val cacheCleaner: SessionCacheCleaner,
    private val json: Json,
) {
    /**
     * SupervisorJob stops one failed child from cancelling the scope. The scope is never cancelled
     * here and only hosts the collector started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Makes overlapping restoreSession calls run one at a time. Login, logout and the event
     * collector do not take this lock, so they can still write state during a restore.
     */
    private val restoreMutex = Mutex()

    /**
     * Unknown lets observers tell "not yet checked" apart from LoggedOut.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Unknown)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** The user persisted in prefs, or null if absent or unreadable. */
    fun cachedUser(): User? =
        prefs.readUserJson()?.let { runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull() }

    // region Network ops

    suspend fun fetchCaptchaConfig(): CaptchaConfig = apiCall(json) { authApi.captchaConfig() }

    /** Validates the persisted session via [AuthApi.me]. */
    suspend fun restoreSession(): AuthState = restoreMutex.withLock {
        // A user in the response is cached and gives LoggedIn. A null user or an unauthorized
        // error wipes local data and gives LoggedOut. Any other ApiException falls back to the
        // cached user, so a failed check with a stored user still yields LoggedIn.
        // Non-ApiException errors propagate and leave state unchanged.
        val resolved = try {
            val response = apiCall(json) { authApi.me() }
            val user = response.user
            if (user != null) {
                prefs.saveUserJson(json.encodeToString(User.serializer(), user))
                AuthState.LoggedIn(user)
            } else {
                clearLocalSession()
                AuthState.LoggedOut
            }
        } catch (error: ApiException) {
            if (error.isUnauthorized) {
                clearLocalSession()
                AuthState.LoggedOut
            } else {
                // Other errors: keep a cached user if we have one.
                cachedUser()?.let { AuthState.LoggedIn(it) } ?: AuthState.LoggedOut
            }
        }
        // State is written once the outcome is known, and the same value is returned so callers
        // need not read the flow.
        _state.value = resolved
        resolved
    }

    suspend fun login(account: String, password: String, captcha: CaptchaPayload?): User {
        val response = apiCall(json) {
            authApi.login(
                LoginRequest(account = account.trim(), password = password, captcha = captcha),
            )
        }
        // A success response without a user throws with code 0, so nothing is cached and state is
        // left as it was. Only the account is trimmed, never the password.
        val user = response.user
            ?: throw ApiException("\u767b\u5f55\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", 0)
        prefs.saveUserJson(json.encodeToString(User.serializer(), user))
        _state.value = AuthState.LoggedIn(user)
        return user
    }

    suspend fun logout() {
        // runCatching swallows a failed server logout so local cleanup and the LoggedOut state
        // still happen, for example when offline.
        runCatching { apiCall(json) { authApi.logout() } }
        clearLocalSession()
        _state.value = AuthState.LoggedOut
    }

    suspend fun sendEmailCode(email: String, type: String, captcha: CaptchaPayload?) {
        // Trims the address only; neither prefs nor state change.
        apiCall(json) {
            authApi.sendCode(
                SendCodeRequest(type = type, email = email.trim(), captcha = captcha),
            )
        }
    }

    suspend fun sendSmsCode(phone: String, type: String, captcha: CaptchaPayload?) {
        apiCall(json) {
            authApi.sendSms(
                SendSmsRequest(phone = phone.trim(), type = type, captcha = captcha),
            )
        }
    }

    suspend fun register(request: RegisterRequest): User {
        // Follows the same contract as login, but the request is sent exactly as given, without
        // trimming.
        val response = apiCall(json) { authApi.register(request) }
        val user = response.user
            ?: throw ApiException("\u6ce8\u518c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", 0)
        prefs.saveUserJson(json.encodeToString(User.serializer(), user))
        _state.value = AuthState.LoggedIn(user)
        return user
    }

    suspend fun resetPassword(account: String, code: String, newPassword: String): String {
        val response = apiCall(json) {
            authApi.resetPassword(
                ResetPasswordRequest(
                    account = account.trim(),
                    code = code,
                    newPassword = newPassword,
                ),
            )
        }
        // Falls back to a fixed message when the server sends none. This call does not log the
        // user in or touch state.
        return response.message ?: "\u5bc6\u7801\u91cd\u7f6e\u6210\u529f"
    }

    /**
     * Validates the school-quiz answers on the server. Returns true on success.
     */
    suspend fun verifySchoolQuiz(answers: List<String>, captcha: CaptchaPayload? = null): Boolean {
        val response = apiCall(json) { authApi.verifySchoolQuiz(SchoolQuizVerifyRequest(answers = answers, captcha = captcha)) }
        // A response with ok false becomes an ApiException with code 400, carrying the server
        // error or a fixed text. The method therefore either returns true or throws, and never
        // returns false.
        if (!response.ok) {
            throw ApiException(
                response.error ?: "\u7b54\u6848\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5\u6821\u8bad\u586b\u5b57",
                400,
            )
        }
        return true
    }

    // endregion

    suspend fun clearSessionLocally() = cacheCleaner.clearUserData()

    /**
     * Every internal logout path calls this. The public clearSessionLocally only wipes data and
     * leaves state unchanged.
     */
    private suspend fun clearLocalSession() {
        clearSessionLocally()
    }

    /**
     * Declared after scope and _state, so both are initialized before the collector starts.
     */
    init {
        // Any unauthorized response anywhere → drop to logged-out so navigation reacts.
        scope.launch {
            // Each event clears data and sets LoggedOut, even when state is already LoggedOut or
            // Unknown.
            AuthEvents.unauthorized.collect {
                clearLocalSession()
                _state.value = AuthState.LoggedOut
            }
        }
    }
}
