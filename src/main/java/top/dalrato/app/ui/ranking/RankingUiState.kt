/*
 * Holds the ranking screen's chosen board type and period, the fetched rows, and the loading and
 * error flags.
 */
package top.dalrato.app.ui.ranking

import top.dalrato.app.data.model.RankingItem

data class RankingUiState(
    val type: String = TYPE_USER,
    val period: String = PERIOD_WEEK,
    val items: List<RankingItem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
) {
    companion object {
        const val TYPE_USER = "user"
        const val TYPE_TARGET = "target"
        const val PERIOD_WEEK = "week"
        const val PERIOD_MONTH = "month"
        const val PERIOD_ALL = "all"
    }
}
