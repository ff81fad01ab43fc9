/*
 * Hands the item captured at construction to the download callback when invoked.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class DownloadAction(
    private val onDownload: (EmbyMediaItem) -> Unit,
    private val selectedItem: EmbyMediaItem,
) : () -> Unit {
    override fun invoke() = onDownload(selectedItem)
}
