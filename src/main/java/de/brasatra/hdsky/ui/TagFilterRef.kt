/*
 * Called with a tag string, it casts its receiver to DownloaderViewModel and calls setTagFilter
 * with that tag.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class TagFilterRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    DownloaderViewModel::class.java,
    "setTagFilter",
    "setTagFilter(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(tag: String) {
        (receiver as DownloaderViewModel).setTagFilter(tag)
    }
}
