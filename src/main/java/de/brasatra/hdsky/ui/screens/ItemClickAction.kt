/*
 * Builds a row click handler that either plays a local download or opens the media item.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbyMusicSection

private fun itemClickAction(
    section: EmbyMusicSection,
    item: EmbyMediaItem,
    download: EmbyMusicDownload?,
    onPlayDownloaded: (EmbyMusicDownload) -> Unit,
    onOpenItem: (EmbyMediaItem) -> Unit,
): () -> Unit = {
    if (section == EmbyMusicSection.DOWNLOADS && download != null) {
        onPlayDownloaded(download)
    } else {
        onOpenItem(item)
    }
}
