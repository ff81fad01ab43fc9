/*
 * Calling it with no arguments casts the receiver to PortalViewModel and runs logout on it.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class PortalLogoutRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PortalViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as PortalViewModel).logout()
    }
}
