/*
 * Exposes the view model's comment retry as a no-argument UI callback.
 */
package top.dalrato.app.ui.detail

internal fun retryCommentsAction(viewModel: PostDetailViewModel): () -> Unit = viewModel::retryComments
