/*
 * Calling it with no arguments casts the receiver to DownloaderViewModel and runs consumeMessage
 * on it.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConsumeMessageRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    DownloaderViewModel::class.java,
    "consumeMessage",
    "consumeMessage()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as DownloaderViewModel).consumeMessage()
    }
}
