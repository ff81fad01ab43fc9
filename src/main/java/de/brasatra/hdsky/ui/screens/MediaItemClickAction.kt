/*
 * Sends a media item click to either the container or the details callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class MediaItemClickAction(
    private val item: EmbyMediaItem,
    private val onOpenContainer: (EmbyMediaItem) -> Unit,
    private val onOpenDetails: (EmbyMediaItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Channels count as containers even when isContainer is false, and the type match ignores
        // case.
        if (item.isContainer || item.type.equals("Channel", ignoreCase = true)) {
            onOpenContainer(item)
        } else {
            onOpenDetails(item)
        }
    }
}
