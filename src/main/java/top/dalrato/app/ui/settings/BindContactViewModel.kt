/*
 * Holds the state of the screen that binds an email or phone number to the account as one
 * immutable BindUiState behind a StateFlow, and every action replaces it via copy. The profile
 * loads once at creation and reloads after a successful bind. Sending a code starts a 60-second
 * countdown that blocks resending. ApiException failures become errorMessage, while message
 * carries one-shot notices cleared by consumeMessage.
 */
package top.dalrato.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.UserRepository

/**
 * 绑定邮箱 / 手机 ViewModel。
 */
class BindContactViewModel(
    private val repository: UserRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(BindUiState())
    val uiState: StateFlow<BindUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            runCatching { repository.myProfile() }.onSuccess { detail ->
                _uiState.update { it.copy(profile = detail) }
            }
        }
    }

    /**
     * Target and code belong to the previous type, so switching type clears both.
     */
    fun setType(type: String) {
        _uiState.update { it.copy(type = type, target = "", code = "", errorMessage = null) }
    }

    fun setTarget(value: String) {
        _uiState.update { it.copy(target = value.trim(), errorMessage = null) }
    }

    fun setCode(value: String) {
        // Input is accepted only while it is all digits and at most six long, so "12a" or
        // "1234567" is dropped and the old code stays; an empty string passes, so clearing works.
        if (value.length <= 6 && value.all(Char::isDigit)) {
            _uiState.update { it.copy(code = value) }
        }
    }

    fun sendCode() {
        val current = _uiState.value
        // Blocks a second send while a request is in flight or the countdown is still running.
        if (current.isSending || current.countdown > 0) return
        if (current.target.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请先填写邮箱或手机号") }
            return
        }
        _uiState.update { it.copy(isSending = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Uses the snapshot taken before launch, so the type and target are those at the
                // moment of the tap.
                repository.sendBindCode(current.type, current.target)
                _uiState.update { it.copy(isSending = false, countdown = 60, message = "验证码已发送") }
                // Ticks once per second, so 60 reaches 0 after about 60 seconds; coerceAtLeast
                // keeps it from going below zero.
                while (_uiState.value.countdown > 0) {
                    delay(1_000)
                    _uiState.update { state -> state.copy(countdown = (state.countdown - 1).coerceAtLeast(0)) }
                }
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSending = false, errorMessage = e.message) }
            }
        }
    }

    fun submit(onSuccess: (String) -> Unit) {
        val current = _uiState.value
        if (current.isSubmitting) return
        if (current.target.isBlank() || current.code.length != 6) {
            _uiState.update { it.copy(errorMessage = "请填写完整信息，验证码为 6 位") }
            return
        }
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                repository.bindContact(current.type, current.target, current.code)
                // A failed profile refresh is ignored, and the bind is still reported as
                // successful.
                runCatching { repository.myProfile() }.onSuccess { detail ->
                    _uiState.update { it.copy(profile = detail) }
                }
                _uiState.update { it.copy(isSubmitting = false, message = "绑定成功", code = "", target = "") }
                onSuccess("绑定成功")
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
            }
        }
    }

    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    companion object {
        /**
         * The provider calls create, which returns a BindContactViewModel for whatever modelClass
         * it is given.
         */
        fun factory(repository: UserRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return BindContactViewModel(repository) as T
                }
            }
        }
    }
}
