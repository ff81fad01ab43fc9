/*
 * Calling it with no arguments casts the receiver to DownloaderViewModel and runs resetFilter on
 * it.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ResetFilterRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    DownloaderViewModel::class.java,
    "resetFilter",
    "resetFilter()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as DownloaderViewModel).resetFilter()
    }
}
