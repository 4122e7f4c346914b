/*
 * A no-argument callback that forwards every invoke to the held view model's load.
 */
package top.dalrato.app.ui.settings

/**
 * 对 PrivacySettingsViewModel.load 的函数引用。
 */
internal class LoadReference(private val viewModel: PrivacySettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
