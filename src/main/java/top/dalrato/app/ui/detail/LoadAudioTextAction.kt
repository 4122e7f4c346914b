/*
 * Exposes the view model's audio-text loading as a no-argument UI callback.
 */
package top.dalrato.app.ui.detail

internal fun loadAudioTextAction(viewModel: PostDetailViewModel): () -> Unit = viewModel::loadAudioText
