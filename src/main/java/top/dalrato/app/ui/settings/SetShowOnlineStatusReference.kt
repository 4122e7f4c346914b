/*
 * A Boolean callback that hands each flag unchanged to the held view model's setShowOnlineStatus.
 */
package top.dalrato.app.ui.settings

/**
 * 对 PrivacySettingsViewModel.setShowOnlineStatus 的函数引用。
 */
internal class SetShowOnlineStatusReference(private val viewModel: PrivacySettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setShowOnlineStatus(enabled)
}
