/*
 * Binds one download to the play callback, giving a click handler that takes no arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicDownload

private fun playDownloadAction(
    download: EmbyMusicDownload,
    onPlayDownloaded: (EmbyMusicDownload) -> Unit,
): () -> Unit = { onPlayDownloaded(download) }
