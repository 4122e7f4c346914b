/*
 * Confirms account deletion with a password. submit rejects a blank password locally; otherwise it
 * sets isSubmitting and calls the repository's deleteAccount in viewModelScope. On success it
 * passes the server message to onSuccess, and on an ApiException it stores that exception's
 * message as the error. The factory builds the view model with a given repository.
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

class DeleteAccountViewModel(
    private val repository: UserRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(DeleteAccountUiState())
    val uiState = _uiState.asStateFlow()

    fun submit(password: String, onSuccess: (String) -> Unit) {
        // Ignores submits while one request is pending.
        if (_uiState.value.isSubmitting) return
        if (password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请输入密码以确认注销") }
            return
        }
        // Clearing the old error here keeps a stale message from showing during the new request.
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val msg = repository.deleteAccount(password)
                _uiState.update { it.copy(isSubmitting = false) }
                // isSubmitting is reset before onSuccess, and a blank server message falls back to
                // a fixed text.
                onSuccess(msg.ifBlank { "账号已注销" })
            } catch (e: ApiException) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = e.message) }
            }
        }
    }

    companion object {
        fun factory(repository: UserRepository) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                DeleteAccountViewModel(repository) as T
        }
    }
}
