/*
 * Exposes the view model's comment sort switching as a callback taking the sort key.
 */
package top.dalrato.app.ui.detail

internal fun switchCommentSortAction(viewModel: PostDetailViewModel): (String) -> Unit = viewModel::switchCommentSort
