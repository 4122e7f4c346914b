/*
 * Validates a password change form, then calls the repository's changePassword in viewModelScope
 * and publishes a submitting flag and an error message through uiState. submit checks its inputs
 * in a fixed order and stops at the first failure, so only one message shows at a time. The
 * companion factory builds the view model around a given repository.
 */
package top.dalrato.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.UserRepository

class ChangePasswordViewModel(
    private val repository: UserRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(PasswordUiState())
    val uiState = _uiState.asStateFlow()

    fun submit(old: String, new: String, confirm: String, onSuccess: (String) -> Unit) {
        // Drops repeated submits while a request is running, so only one change call is in flight.
        if (_uiState.value.isSubmitting) return
        if (old.isBlank() || new.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请填写当前密码与新密码") }
            return
        }
        // A 7-character new password stops here; 8 characters pass.
        if (new.length < 8) {
            _uiState.update { it.copy(errorMessage = "新密码至少 8 位") }
            return
        }
        if (new != confirm) {
            _uiState.update { it.copy(errorMessage = "两次输入的新密码不一致") }
            return
        }
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val msg = repository.changePassword(old, new)
                _uiState.update { it.copy(isSubmitting = false) }
                // A blank server message is replaced by a fixed success text before onSuccess
                // runs.
                onSuccess(msg.ifBlank { "密码修改成功" })
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    companion object {
        fun factory(repository: UserRepository) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChangePasswordViewModel(repository) as T
        }
    }
}
