/*
 * Function object that calls the check-in view model's submit when invoked.
 */
package top.dalrato.app.ui.checkin

internal class CheckInSubmitReference(private val receiver: CheckInViewModel) : () -> Unit {
  override fun invoke() {
    receiver.submit()
  }
}
