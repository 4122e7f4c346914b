/*
 * Keeps the ranking screen's state in one StateFlow and refetches the board when the type or
 * period changes or on retry. Each public action first marks the state as loading and clears the
 * error, then calls load, which replaces any request still running. Construction starts the first
 * load.
 */
package top.dalrato.app.ui.ranking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.dalrato.app.core.net.ApiException
import top.dalrato.app.data.repository.RankingRepository

/**
 * 排行榜 ViewModel：按榜类型（用户/对象）+ 周期加载。
 * 切换榜类型或周期时重新拉取。
 */
class RankingViewModel(
    private val repository: RankingRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RankingUiState())
    val uiState: StateFlow<RankingUiState> = _uiState.asStateFlow()
    private var loadJob: Job? = null

    init {
        load()
    }

    fun switchType(type: String) {
        // Re-selecting the current value returns early, so no duplicate request is sent.
        if (type == _uiState.value.type) return
        _uiState.update { it.copy(type = type, isLoading = true, errorMessage = null) }
        load()
    }

    fun switchPeriod(period: String) {
        if (period == _uiState.value.period) return
        _uiState.update { it.copy(period = period, isLoading = true, errorMessage = null) }
        load()
    }

    fun retry() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        load()
    }

    /**
     * Type and period are read before launching, so the request uses the values the caller's
     * update just set. The previous request is cancelled, so a slower reply for a type or period no
     * longer selected cannot overwrite this one.
     */
    private fun load() {
        val state = _uiState.value
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val result = repository.ranking(state.type, state.period)
                _uiState.update { it.copy(items = result.rankings, isLoading = false, errorMessage = null) }
            } catch (e: ApiException) {
                // Only ApiException is caught. The earlier items are kept alongside the message,
                // and a cancellation from a newer load passes through untouched.
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
            }
        }
    }

    companion object {
        /**
         * The factory lets callers pass the repository in, because this view model has no
         * no-argument constructor.
         */
        fun factory(repository: RankingRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    RankingViewModel(repository) as T
            }
    }
}
