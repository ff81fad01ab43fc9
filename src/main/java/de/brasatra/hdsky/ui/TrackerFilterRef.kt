/*
 * Called with a tracker string, it casts its receiver to DownloaderViewModel and calls
 * setTrackerFilter with that tracker.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class TrackerFilterRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    DownloaderViewModel::class.java,
    "setTrackerFilter",
    "setTrackerFilter(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(tracker: String) {
        (receiver as DownloaderViewModel).setTrackerFilter(tracker)
    }
}
