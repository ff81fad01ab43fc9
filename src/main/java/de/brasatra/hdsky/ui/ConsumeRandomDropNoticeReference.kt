/*
 * Wraps a receiver as a zero-argument Kotlin function whose invocation casts it to PortalViewModel
 * and calls consumeRandomDropNotice.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConsumeRandomDropNoticeReference(receiver: Any) :
  FunctionReferenceImpl(0, receiver, PortalViewModel::class.java, "consumeRandomDropNotice", "consumeRandomDropNotice()V", 0),
  Function0<Unit> {
  override fun invoke() {
    (receiver as PortalViewModel).consumeRandomDropNotice()
  }
}
