/*
 * Calling it with no arguments casts the receiver to DownloaderViewModel and runs consumeError on
 * it.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConsumeErrorRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    DownloaderViewModel::class.java,
    "consumeError",
    "consumeError()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as DownloaderViewModel).consumeError()
    }
}
