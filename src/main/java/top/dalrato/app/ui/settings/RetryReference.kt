/*
 * A no-argument callback that forwards every invoke to the held view model's retry.
 */
package top.dalrato.app.ui.settings

/**
 * 对 NotificationSettingsViewModel.retry 的函数引用。
 */
internal class RetryReference(private val viewModel: NotificationSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
