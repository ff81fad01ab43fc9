/*
 * Maps a switch state onto the automatic-management option and forwards both to the generic
 * option-setting callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.QbTorrentOption

private class QbTorrentAutoManagementToggle(
    private val onSetOption: (QbTorrentOption, Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onSetOption(QbTorrentOption.AUTO_MANAGEMENT, enabled)
    }
}
