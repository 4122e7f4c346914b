/*
 * A Boolean callback; each invoke passes the flag unchanged to the held view model's setEnabled.
 */
package top.dalrato.app.ui.settings

/**
 * 对 NotificationSettingsViewModel.setEnabled 的函数引用。
 */
internal class SetEnabledReference(private val viewModel: NotificationSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setEnabled(enabled)
}
