/*
 * On disposal, releases the watch navigation only while this page still owns it, compared by
 * identity, so a newer owner keeps its hooks; scroll-up then reports unhandled.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

private class EmbyHomeDisposeEffect(
    private val watchNavigation: TvWatchNavigation?,
    private val pageOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        if (watchNavigation?.owner === pageOwner) {
            watchNavigation.owner = null
            watchNavigation.scrollUpIfNeeded = { false }
        }
    }
}
