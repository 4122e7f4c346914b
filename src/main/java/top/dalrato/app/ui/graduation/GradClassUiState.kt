/*
 * Holds the immutable screen state for one graduation class's asset list: paged loading flags,
 * upload progress, a load error and a one-shot user message.
 */
package top.dalrato.app.ui.graduation

import top.dalrato.app.data.model.GradAsset

data class GradClassUiState(
    val classId: Int = 0,
    val assets: List<GradAsset> = emptyList(),
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val isUploading: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null,
)
