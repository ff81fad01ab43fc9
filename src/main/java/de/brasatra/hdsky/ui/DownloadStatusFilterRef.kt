/*
 * Passes a DownloadFilterStatus unchanged to setStatusFilter on the receiver, which is cast to
 * DownloaderViewModel.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DownloadFilterStatus
import kotlin.jvm.internal.FunctionReferenceImpl

private class DownloadStatusFilterRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    DownloaderViewModel::class.java,
    "setStatusFilter",
    "setStatusFilter(Lde/brasatra/hdsky/model/DownloadFilterStatus;)V",
    0
), (DownloadFilterStatus) -> Unit {
    /**
     * The cast runs on every call, so a receiver of another type fails only when invoke runs, not
     * when the object is built.
     */
    override fun invoke(status: DownloadFilterStatus) {
        (receiver as DownloaderViewModel).setStatusFilter(status)
    }
}
