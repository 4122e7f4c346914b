/*
 * Exposes the view model's comment-page loading as a no-argument UI callback.
 */
package top.dalrato.app.ui.detail

internal fun loadMoreCommentsAction(viewModel: PostDetailViewModel): () -> Unit = viewModel::loadMoreComments
