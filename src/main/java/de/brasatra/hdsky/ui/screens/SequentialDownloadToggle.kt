/*
 * Maps a switch state onto the sequential-download option and forwards both to the generic
 * option-setting callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.QbTorrentOption

private class SequentialDownloadToggle(
    private val onSetOption: (QbTorrentOption, Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onSetOption(QbTorrentOption.SEQUENTIAL_DOWNLOAD, enabled)
    }
}
