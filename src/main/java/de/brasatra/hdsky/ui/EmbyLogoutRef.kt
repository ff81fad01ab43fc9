/*
 * Calling it with no arguments casts the receiver to EmbyViewModel and runs logout on it.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class EmbyLogoutRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    EmbyViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as EmbyViewModel).logout()
    }
}
