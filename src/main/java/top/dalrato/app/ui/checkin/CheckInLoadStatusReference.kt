package top.dalrato.app.ui.checkin

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoking runs loadStatus on the CheckInViewModel bound here.
 */
internal class CheckInLoadStatusReference(receiver: CheckInViewModel) : FunctionReferenceImpl(0, receiver, CheckInViewModel::class.java, "loadStatus", "loadStatus()V", 0), () -> Unit {
  override fun invoke() {
    (this.receiver as CheckInViewModel).loadStatus()
  }
}
