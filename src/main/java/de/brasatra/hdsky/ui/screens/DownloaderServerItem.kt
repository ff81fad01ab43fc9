/*
 * Draws one saved downloader server as a lazy-list item, picked by index from items. Every card
 * gets the same showAnalytics flag, so all cards follow the header's toggle.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderUiState

class DownloaderServerItem(
    private val items: List<DownloaderServer>,
    private val state: DownloaderUiState,
    private val onOpenDetail: (DownloaderServer) -> Unit,
    private val onDeleteServer: (DownloaderServer) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be in 0 until items.size, otherwise the list lookup throws
        // IndexOutOfBoundsException, so the item count should come from items.size.
        val server = items[index]
        DownloaderServerCard(
            server = server,
            showAnalytics = state.showAnalytics,
            onOpenDetail = onOpenDetail,
            onDeleteServer = onDeleteServer
        )
    }
}
