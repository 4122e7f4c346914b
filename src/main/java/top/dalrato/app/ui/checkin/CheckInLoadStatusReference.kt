/*
 * Function object that calls the check-in view model's loadStatus when invoked.
 */
package top.dalrato.app.ui.checkin

internal class CheckInLoadStatusReference(private val receiver: CheckInViewModel) : () -> Unit {
  override fun invoke() {
    receiver.loadStatus()
  }
}
