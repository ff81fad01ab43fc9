/*
 * Binds one download to the remove callback, giving a click handler that takes no arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicDownload

private fun removeDownloadAction(
    download: EmbyMusicDownload,
    onRemoveDownload: (EmbyMusicDownload) -> Unit,
): () -> Unit = { onRemoveDownload(download) }
