/*
 * Switch callback that passes the new value to onSetOption, tagged with
 * QbTorrentOption.AUTO_MANAGEMENT.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.QbTorrentOption

private class QbInfoTabAutoManagement(
    private val onSetOption: (QbTorrentOption, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onSetOption(QbTorrentOption.AUTO_MANAGEMENT, value)
    }
}
