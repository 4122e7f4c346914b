/*
 * Exposes the view model's detail retry as a no-argument UI callback.
 */
package top.dalrato.app.ui.detail

internal fun retryDetailAction(viewModel: PostDetailViewModel): () -> Unit = viewModel::retryDetail
