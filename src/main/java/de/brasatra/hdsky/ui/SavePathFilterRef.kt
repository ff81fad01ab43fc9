/*
 * Called with a save path string, it casts its receiver to DownloaderViewModel and calls
 * setSavePathFilter with that path.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class SavePathFilterRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    DownloaderViewModel::class.java,
    "setSavePathFilter",
    "setSavePathFilter(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(savePath: String) {
        (receiver as DownloaderViewModel).setSavePathFilter(savePath)
    }
}
