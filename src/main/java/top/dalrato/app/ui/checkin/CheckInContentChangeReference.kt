package top.dalrato.app.ui.checkin

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String; each call forwards to onContentChange.
 */
internal class CheckInContentChangeReference(receiver: CheckInViewModel) : FunctionReferenceImpl(1, receiver, CheckInViewModel::class.java, "onContentChange", "onContentChange(Ljava/lang/String;)V", 0), (String) -> Unit {
  override fun invoke(p1: String) {
    (this.receiver as CheckInViewModel).onContentChange(p1)
  }
}
