/*
 * A Boolean callback that hands each flag unchanged to the held view model's setPrivate.
 */
package top.dalrato.app.ui.settings

/**
 * 对 PrivacySettingsViewModel.setPrivate 的函数引用。
 */
internal class SetPrivateReference(private val viewModel: PrivacySettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setPrivate(enabled)
}
