/*
 * Calling it with no arguments casts the receiver to PortalViewModel and runs dailyCheckin on it.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class DailyCheckinRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PortalViewModel::class.java,
    "dailyCheckin",
    "dailyCheckin()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as PortalViewModel).dailyCheckin()
    }
}
