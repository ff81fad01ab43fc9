/*
 * Renders one row of the music catalog list. It reads the item at the given index, looks up its
 * download by item id, and passes both to MusicCatalogItemCard. The click handlers it passes are
 * built from the stored callbacks and the section.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbyMusicSection

private class EmbyMusicCatalogItemContent(
    private val items: List<EmbyMediaItem>,
    private val downloads: Map<String, EmbyMusicDownload>,
    private val section: EmbyMusicSection,
    private val onPlayDownloaded: (EmbyMusicDownload) -> Unit,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val onRemoveDownload: (EmbyMusicDownload) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // The lookup is by item id, and an item with no entry gets a null download.
        val download = downloads[item.id]
        MusicCatalogItemCard(
            item = item,
            download = download,
            onClick = EmbyMusicItemClick(section, download, onPlayDownloaded, onOpenItem, item),
            // Play and remove actions only exist for items that have been downloaded.
            onPlayDownloaded = if (download != null) EmbyDownloadPlay(onPlayDownloaded, download) else null,
            onRemoveDownload = if (download != null) EmbyDownloadRemove(onRemoveDownload, download) else null,
        )
    }
}
