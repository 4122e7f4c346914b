/*
 * Function object that passes each content change to the check-in view model's onContentChange.
 */
package top.dalrato.app.ui.checkin

internal class CheckInContentChangeReference(private val receiver: CheckInViewModel) : (String) -> Unit {
  override fun invoke(value: String) {
    receiver.onContentChange(value)
  }
}
