package top.dalrato.app.ui.checkin

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoking runs submit on the CheckInViewModel bound here.
 */
internal class CheckInSubmitReference(receiver: CheckInViewModel) : FunctionReferenceImpl(0, receiver, CheckInViewModel::class.java, "submit", "submit()V", 0), () -> Unit {
  override fun invoke() {
    (this.receiver as CheckInViewModel).submit()
  }
}
