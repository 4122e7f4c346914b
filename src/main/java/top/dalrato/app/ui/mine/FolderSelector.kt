/*
 * Turns the view model's selectFolder into a plain callback that takes a nullable folder id.
 */
package top.dalrato.app.ui.mine

fun folderSelector(viewModel: MineViewModel): (Int?) -> Unit = viewModel::selectFolder
