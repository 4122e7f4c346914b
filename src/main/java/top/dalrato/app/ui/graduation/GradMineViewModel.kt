/*
 * Loads the current user's uploads into a StateFlow for the "my uploads" screen. Loading starts in
 * init, and retry runs the same path again. Each load first sets the loading flag and clears the
 * error, then either stores the fetched list or records the ApiException message.
 */
package top.dalrato.app.ui.graduation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.model.GradMineAsset
import top.dalrato.app.data.repository.GraduationRepository

/**
 * isLoading defaults to true since loading starts as soon as the view model is created.
 */
data class GradMineUiState(
    val assets: List<GradMineAsset> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
)

/** 我的上传：一次拉取全部上传记录（含审核状态）。 */
class GradMineViewModel(private val repository: GraduationRepository) : ViewModel() {
    /**
     * The only mutable copy of the state; the screen sees it read-only through uiState.
     */
    private val _uiState = MutableStateFlow(GradMineUiState())
    val uiState: StateFlow<GradMineUiState> = _uiState.asStateFlow()

    /**
     * Load starts at creation, which is why GradMineUiState defaults isLoading to true.
     */
    init {
        load()
    }

    fun retry() = load()

    private fun load() {
        // Clearing the old error before the request stops a retry from showing the previous
        // failure while it loads.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Success replaces the whole list. The error was already cleared when loading
                // started, so it is not touched here.
                val assets = repository.myUploads()
                _uiState.update { it.copy(assets = assets, isLoading = false) }
            } catch (exception: ApiException) {
                // Assets already shown are kept; only the error text and loading flag change.
                _uiState.update { it.copy(isLoading = false, errorMessage = exception.message) }
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a GradMineViewModel, so it only works
         * where that type is requested.
         */
        fun factory(repository: GraduationRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = GradMineViewModel(repository) as T
        }
    }
}
